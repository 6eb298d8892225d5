/*
 * Response to a dataset deletion that carries the affected dataset. Its hashCode, equals and
 * compareTo add that one field and then defer to HttpResponse, so the base fields also take part
 * in equality.
 */
package com.amazon.whispersync;

public class DeleteDatasetResponse extends HttpResponse
{
  /**
   * The only field of its own; compared and hashed before the base-class state.
   */
  private Dataset dataset;

  public Dataset getDataset()
  {
    return this.dataset;
  }

  public void setDataset(Dataset dataset)
  {
    this.dataset = dataset;
  }

  /**
   * (1 + dataset hash) * 31 + super.hashCode(); with no dataset this is 31 plus the base hash.
   */
  public int hashCode()
  {
    int $result = 1;
    $result += ((getDataset() == null) ? 0 : getDataset().hashCode());
    return $result * 31 + super.hashCode();
  }

  /**
   * Equal only when compareTo returns 0, which needs the datasets and the base comparison to tie.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj instanceof DeleteDatasetResponse)) {
      return compareTo((DeleteDatasetResponse)obj) == 0;
    }
    return false;
  }

  /**
   * Returns -1 for null and 1 for any other HttpResponse subtype; otherwise a null dataset sorts
   * first, and two datasets are ordered by Dataset's natural order.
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
    if (!(httpResponse instanceof DeleteDatasetResponse)) {
      return 1;
    }
    DeleteDatasetResponse deleteDatasetResponse = (DeleteDatasetResponse)httpResponse;

    Dataset $thisValue_0 = getDataset(); Dataset $thatValue_0 = deleteDatasetResponse.getDataset();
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
    // Reached when the datasets are the same reference or compare equal; the base response then
    // decides.
    return super.compareTo(deleteDatasetResponse);
  }
}
