/*
 * Holds the subscription, links and dataset that come back when a dataset is created, on top of
 * the fields of the HttpResponse base. Equality and ordering both run through compareTo. It
 * compares subscription, then links, then dataset, and hands any full tie to the base class
 * comparison. The setters keep whatever reference they are given, so changing a passed-in object
 * later also changes this response's hash and equality.
 */
package com.amazon.whispersync;

public class CreateDatasetResponse extends HttpResponse
{
  /**
   * Subscription is the first field compareTo looks at, so it dominates the ordering of responses.
   */
  private Subscription subscription;

  private CreateDatasetLinks links;

  private Dataset dataset;

  public Subscription getSubscription()
  {
    return this.subscription;
  }

  public void setSubscription(Subscription subscription)
  {
    this.subscription = subscription;
  }

  public CreateDatasetLinks getLinks()
  {
    return this.links;
  }

  public void setLinks(CreateDatasetLinks links)
  {
    this.links = links;
  }

  public Dataset getDataset()
  {
    return this.dataset;
  }

  public void setDataset(Dataset dataset)
  {
    this.dataset = dataset;
  }

  /**
   * Starts at 1 and adds each field's hash, with null counting as 0, then multiplies by 31 and
   * adds the base hash; with all three fields null the result is 31 plus super.hashCode().
   */
  public int hashCode()
  {
    int $result = 1;
    $result += ((getSubscription() == null) ? 0 : getSubscription().hashCode());
    $result += ((getLinks() == null) ? 0 : getLinks().hashCode());
    $result += ((getDataset() == null) ? 0 : getDataset().hashCode());
    return $result * 31 + super.hashCode();
  }

  /**
   * Delegates to compareTo, so two responses are equal only when all three fields and the base
   * comparison tie.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj instanceof CreateDatasetResponse)) {
      return compareTo((CreateDatasetResponse)obj) == 0;
    }
    return false;
  }

  /**
   * Gives a null argument -1 and any other HttpResponse subtype 1, so this type sorts ahead of
   * both; a CreateDatasetResponse is compared field by field.
   */
  public int compareTo(HttpResponse httpResponse)
  {
    int $result;
    if (httpResponse == null) {
      return -1;
    }
    if (httpResponse == this) {
      return 0;
    }
    if (!(httpResponse instanceof CreateDatasetResponse)) {
      return 1;
    }
    CreateDatasetResponse createDatasetResponse = (CreateDatasetResponse)httpResponse;

    Subscription $thisValue_0 = getSubscription(); Subscription $thatValue_0 = createDatasetResponse.getSubscription();
    // Same reference, including both null, skips the field; otherwise null sorts first, Comparable
    // values use their natural order, and other unequal values are ordered by hashCode, with equal
    // hashes treated as a tie.
    if ($thisValue_0 != $thatValue_0) {
      if ($thisValue_0 == null) {
        return -1;
      }
      if ($thatValue_0 == null) {
        return 1;
      }
      if (($thisValue_0 instanceof Comparable)) {
        $result = $thisValue_0.compareTo($thatValue_0);
        if ($result != 0)
          return $result;
      } else if (!$thisValue_0.equals($thatValue_0))
      {
        int $thisValueSigHash = $thisValue_0.hashCode();
        int $thatValueSigHash = $thatValue_0.hashCode();
        if ($thisValueSigHash < $thatValueSigHash)
          return -1;
        if ($thisValueSigHash > $thatValueSigHash) {
          return 1;
        }
      }
    }
    // Links are only consulted when the subscriptions tie.
    CreateDatasetLinks $thisValue_1 = getLinks(); CreateDatasetLinks $thatValue_1 = createDatasetResponse.getLinks();
    if ($thisValue_1 != $thatValue_1) {
      if ($thisValue_1 == null) {
        return -1;
      }
      if ($thatValue_1 == null) {
        return 1;
      }
      if (($thisValue_1 instanceof Comparable)) {
        $result = $thisValue_1.compareTo($thatValue_1);
        if ($result != 0)
          return $result;
      } else if (!$thisValue_1.equals($thatValue_1))
      {
        int $thisValueSigHash = $thisValue_1.hashCode();
        int $thatValueSigHash = $thatValue_1.hashCode();
        if ($thisValueSigHash < $thatValueSigHash)
          return -1;
        if ($thisValueSigHash > $thatValueSigHash) {
          return 1;
        }
      }
    }
    // Dataset is compared last among this class's fields, using Dataset's own compareTo because it
    // implements Comparable.
    Dataset $thisValue_2 = getDataset(); Dataset $thatValue_2 = createDatasetResponse.getDataset();
    if ($thisValue_2 != $thatValue_2) {
      if ($thisValue_2 == null) {
        return -1;
      }
      if ($thatValue_2 == null) {
        return 1;
      }
      if (($thisValue_2 instanceof Comparable)) {
        $result = $thisValue_2.compareTo($thatValue_2);
        if ($result != 0)
          return $result;
      } else if (!$thisValue_2.equals($thatValue_2))
      {
        int $thisValueSigHash = $thisValue_2.hashCode();
        int $thatValueSigHash = $thatValue_2.hashCode();
        if ($thisValueSigHash < $thatValueSigHash)
          return -1;
        if ($thisValueSigHash > $thatValueSigHash)
          return 1;
      }
    }
    // When every field ties, the HttpResponse comparison decides, so base-class fields also take
    // part in equality.
    return super.compareTo(createDatasetResponse);
  }
}
