/*
 * A customer request that also names a datamap by id. hashCode, equals and compareTo each take
 * datamapId into account first and then defer to CustomerRequest's versions, so the parent fields
 * also take part.
 */
package com.amazon.whispersync;

public class DatamapRequest extends CustomerRequest
{
  private String datamapId;

  public String getDatamapId()
  {
    return this.datamapId;
  }

  public void setDatamapId(String datamapId)
  {
    this.datamapId = datamapId;
  }

  /**
   * (1 + id hash) * 31 + super.hashCode(); a null id gives 31 plus the parent hash.
   */
  public int hashCode()
  {
    int $result = 1;
    $result += ((getDatamapId() == null) ? 0 : getDatamapId().hashCode());
    return $result * 31 + super.hashCode();
  }

  /**
   * Equal only when compareTo returns 0, which also needs the parent comparison to tie.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj instanceof DatamapRequest)) {
      return compareTo((DatamapRequest)obj) == 0;
    }
    return false;
  }

  /**
   * A null argument returns -1 and a request of another type returns 1; DatamapRequests are
   * ordered by datamapId, with null first, then by the parent comparison.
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
    if (!(httpRequest instanceof DatamapRequest)) {
      return 1;
    }
    DatamapRequest datamapRequest = (DatamapRequest)httpRequest;

    String $thisValue_0 = getDatamapId(); String $thatValue_0 = datamapRequest.getDatamapId();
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
    // Passes the cast request up so CustomerRequest can compare its own fields when the ids match.
    return super.compareTo(datamapRequest);
  }
}
