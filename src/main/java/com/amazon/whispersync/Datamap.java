/*
 * Holds one datamap entry: a last-update time, a deleted flag, key, id, parent id, links, a map of
 * named field values and a sync count. compareTo defines the ordering by checking the fields in a
 * fixed sequence: lastUpdatedTime, links, fields, deleted, then datamapId, datamapKey, syncCount
 * and parentDatamapId. equals is true exactly when compareTo returns 0. hashCode sums the hashes
 * of the same fields. Setters store references directly, so a field map changed after setFields
 * also changes equality and the hash.
 */
package com.amazon.whispersync;

import java.util.Map;

public class Datamap
  implements Comparable<Datamap>
{
  /**
   * Kept as a String, so compareTo orders it by character, not by time: "10" sorts before "9".
   */
  private String lastUpdatedTime;

  /**
   * Primitive flag, so it is never null; false sorts before true in compareTo.
   */
  private boolean deleted;

  private String datamapKey;

  private String datamapId;

  private String parentDatamapId;

  private DatamapLinks links;

  /**
   * Field values keyed by name; compared as a whole map, not entry by entry in a defined order.
   */
  private Map<String, FieldValue> fields;

  /**
   * Boxed so it can be absent; a null count sorts before any number.
   */
  private Long syncCount;

  public String getLastUpdatedTime()
  {
    return this.lastUpdatedTime;
  }

  public void setLastUpdatedTime(String lastUpdatedTime)
  {
    this.lastUpdatedTime = lastUpdatedTime;
  }

  public DatamapLinks getLinks()
  {
    return this.links;
  }

  public void setLinks(DatamapLinks links)
  {
    this.links = links;
  }

  public Map<String, FieldValue> getFields()
  {
    return this.fields;
  }

  public void setFields(Map<String, FieldValue> fields)
  {
    this.fields = fields;
  }

  public boolean isDeleted()
  {
    return this.deleted;
  }

  public void setDeleted(boolean deleted)
  {
    this.deleted = deleted;
  }

  public String getDatamapId()
  {
    return this.datamapId;
  }

  public void setDatamapId(String datamapId)
  {
    this.datamapId = datamapId;
  }

  public String getDatamapKey()
  {
    return this.datamapKey;
  }

  public void setDatamapKey(String datamapKey)
  {
    this.datamapKey = datamapKey;
  }

  public Long getSyncCount()
  {
    return this.syncCount;
  }

  public void setSyncCount(Long syncCount)
  {
    this.syncCount = syncCount;
  }

  public String getParentDatamapId()
  {
    return this.parentDatamapId;
  }

  public void setParentDatamapId(String parentDatamapId)
  {
    this.parentDatamapId = parentDatamapId;
  }

  /**
   * Starts at 1 and adds the hash of each nullable field, using 0 for null, plus 1 when deleted.
   * For example, all fields null and not deleted gives 1, and the same with deleted set gives 2.
   */
  public int hashCode()
  {
    int $result = 1;
    $result += ((getLastUpdatedTime() == null) ? 0 : getLastUpdatedTime().hashCode());
    $result += ((getLinks() == null) ? 0 : getLinks().hashCode());
    $result += ((getFields() == null) ? 0 : getFields().hashCode());
    $result += (isDeleted() ? 1 : 0);
    $result += ((getDatamapId() == null) ? 0 : getDatamapId().hashCode());
    $result += ((getDatamapKey() == null) ? 0 : getDatamapKey().hashCode());
    $result += ((getSyncCount() == null) ? 0 : getSyncCount().hashCode());
    $result += ((getParentDatamapId() == null) ? 0 : getParentDatamapId().hashCode());
    return $result;
  }

  /**
   * Delegates to compareTo, so equality covers all eight fields.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj instanceof Datamap)) {
      return compareTo((Datamap)obj) == 0;
    }
    return false;
  }

  /**
   * A null argument returns -1; the same instance returns 0 without looking at any fields.
   */
  public int compareTo(Datamap datamap)
  {
    int $result;
    if (datamap == null) {
      return -1;
    }
    if (datamap == this) {
      return 0;
    }
    String $thisValue_0 = getLastUpdatedTime(); String $thatValue_0 = datamap.getLastUpdatedTime();
    // Same reference, including both null, skips the field; a null on one side sorts that side
    // first; otherwise String's natural order decides.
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
    DatamapLinks $thisValue_1 = getLinks(); DatamapLinks $thatValue_1 = datamap.getLinks();
    // Links are compared only when the update times tie; if they are not Comparable, unequal links
    // are ordered by hashCode, and equal hashes count as a tie.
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
    Map<String, FieldValue> $thisValue_2 = getFields(); Map<String, FieldValue> $thatValue_2 = datamap.getFields();
    if ($thisValue_2 != $thatValue_2) {
      if ($thisValue_2 == null) {
        return -1;
      }
      if ($thatValue_2 == null) {
        return 1;
      }
      // A map is compared with its own compareTo only if the implementation is Comparable;
      // otherwise unequal maps are ordered by their hashCode values.
      if (($thisValue_2 instanceof Comparable)) {
        $result = ((Comparable)$thisValue_2).compareTo($thatValue_2);
        if ($result != 0)
          return $result;
      } else if (!$thisValue_2.equals($thatValue_2))
      {
        int $thisValueSigHash = $thisValue_2.hashCode();
        int $thatValueSigHash = $thatValue_2.hashCode();
        if ($thisValueSigHash < $thatValueSigHash)
          return -1;
        if ($thisValueSigHash > $thatValueSigHash) {
          return 1;
        }
      }
    }
    // Non-deleted sorts before deleted; only when both flags match are the remaining four fields
    // compared inside the else branch.
    if ((!isDeleted()) && (datamap.isDeleted())) {
      $result = -1;
    } else if ((isDeleted()) && (!datamap.isDeleted())) {
      $result = 1;
    }
    else {
      // The id is compared before the key, so two entries with different ids are ordered by id
      // even when their keys differ too.
      String $thisValue_3 = getDatamapId(); String $thatValue_3 = datamap.getDatamapId();
      if ($thisValue_3 != $thatValue_3) {
        if ($thisValue_3 == null) {
          return -1;
        }
        if ($thatValue_3 == null) {
          return 1;
        }
        if (($thisValue_3 instanceof Comparable)) {
          $result = $thisValue_3.compareTo($thatValue_3);
          if ($result != 0)
            return $result;
        } else if (!$thisValue_3.equals($thatValue_3))
        {
          int $thisValueSigHash = $thisValue_3.hashCode();
          int $thatValueSigHash = $thatValue_3.hashCode();
          if ($thisValueSigHash < $thatValueSigHash)
            return -1;
          if ($thisValueSigHash > $thatValueSigHash) {
            return 1;
          }
        }
      }
      String $thisValue_4 = getDatamapKey(); String $thatValue_4 = datamap.getDatamapKey();
      if ($thisValue_4 != $thatValue_4) {
        if ($thisValue_4 == null) {
          return -1;
        }
        if ($thatValue_4 == null) {
          return 1;
        }
        if (($thisValue_4 instanceof Comparable)) {
          $result = $thisValue_4.compareTo($thatValue_4);
          if ($result != 0)
            return $result;
        } else if (!$thisValue_4.equals($thatValue_4))
        {
          int $thisValueSigHash = $thisValue_4.hashCode();
          int $thatValueSigHash = $thatValue_4.hashCode();
          if ($thisValueSigHash < $thatValueSigHash)
            return -1;
          if ($thisValueSigHash > $thatValueSigHash) {
            return 1;
          }
        }
      }
      // Numeric comparison through Long: a count of 5 sorts before 12, even though "5" would sort
      // after "12" as text.
      Long $thisValue_5 = getSyncCount(); Long $thatValue_5 = datamap.getSyncCount();
      if ($thisValue_5 != $thatValue_5) {
        if ($thisValue_5 == null) {
          return -1;
        }
        if ($thatValue_5 == null) {
          return 1;
        }
        if (($thisValue_5 instanceof Comparable)) {
          $result = $thisValue_5.compareTo($thatValue_5);
          if ($result != 0)
            return $result;
        } else if (!$thisValue_5.equals($thatValue_5))
        {
          int $thisValueSigHash = $thisValue_5.hashCode();
          int $thatValueSigHash = $thatValue_5.hashCode();
          if ($thisValueSigHash < $thatValueSigHash)
            return -1;
          if ($thisValueSigHash > $thatValueSigHash) {
            return 1;
          }
        }
      }
      // The parent id is the last tie-breaker before the result is 0.
      String $thisValue_6 = getParentDatamapId(); String $thatValue_6 = datamap.getParentDatamapId();
      if ($thisValue_6 != $thatValue_6) {
        if ($thisValue_6 == null) {
          return -1;
        }
        if ($thatValue_6 == null) {
          return 1;
        }
        if (($thisValue_6 instanceof Comparable)) {
          $result = $thisValue_6.compareTo($thatValue_6);
          if ($result != 0)
            return $result;
        } else if (!$thisValue_6.equals($thatValue_6))
        {
          int $thisValueSigHash = $thisValue_6.hashCode();
          int $thatValueSigHash = $thatValue_6.hashCode();
          if ($thisValueSigHash < $thatValueSigHash)
            return -1;
          if ($thisValueSigHash > $thatValueSigHash) {
            return 1;
          }
        }
      }
      // Reached only when every field ties, which makes equals true.
      $result = 0;
    }
    return $result;
  }
}
