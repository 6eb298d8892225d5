/*
 * An abstract customer request that adds a dataset identifier. Its hashCode, equals and compareTo
 * consider that identifier first and then defer to CustomerRequest, and subclasses build on them
 * by adding their own checks before calling up.
 */
package com.amazon.whispersync;

public abstract class DatasetRequest extends CustomerRequest
{
  /**
   * Compared before any CustomerRequest field, so it is the primary ordering key for dataset
   * requests.
   */
  private String datasetIdentifier;

  public String getDatasetIdentifier()
  {
    return this.datasetIdentifier;
  }

  public void setDatasetIdentifier(String datasetIdentifier)
  {
    this.datasetIdentifier = datasetIdentifier;
  }

  /**
   * (1 + identifier hash) * 31 + super.hashCode(); a null identifier contributes 0 before the
   * multiply.
   */
  public int hashCode()
  {
    int $result = 1;
    $result += ((getDatasetIdentifier() == null) ? 0 : getDatasetIdentifier().hashCode());
    return $result * 31 + super.hashCode();
  }

  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj instanceof DatasetRequest)) {
      return compareTo((DatasetRequest)obj) == 0;
    }
    return false;
  }

  /**
   * Returns -1 for null and 1 for a non-DatasetRequest; otherwise the identifier decides, with
   * null first, and a tie falls through to CustomerRequest.
   */
  public int compareTo(HttpRequest httpRequest)
  {
    int $result;
    if (httpRequest == null) {
      return -1;
    }
    if (httpRequest == this) {
      return 0;
    }
    if (!(httpRequest instanceof DatasetRequest)) {
      return 1;
    }
    DatasetRequest datasetRequest = (DatasetRequest)httpRequest;

    String $thisValue_0 = getDatasetIdentifier(); String $thatValue_0 = datasetRequest.getDatasetIdentifier();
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
    // Ties on the identifier are settled by the parent's fields.
    return super.compareTo(datasetRequest);
  }
}
