/*
 * Holds a dataset: a map of records keyed by string, a name, a namespace, links, an identifier, an
 * owner and a deleted flag. compareTo gives an ordering that checks the fields in this sequence:
 * records, name, namespace, links, identifier, owner, deleted. equals is true exactly when
 * compareTo returns 0, and hashCode sums the field hashes. Setters keep the given references,
 * including the records map.
 */
package com.amazon.whispersync;

import java.util.Map;

public class Dataset
  implements Comparable<Dataset>
{
  /**
   * Compared first in compareTo, so two datasets with different record maps are ordered by those
   * maps before their names are looked at.
   */
  private Map<String, Record> records;

  private String name;

  private String namespace;

  private DatasetLinks links;

  private String identifier;

  private String owner;

  /**
   * The field is named isDeleted, which gives the accessor pair isIsDeleted and setIsDeleted.
   */
  private boolean isDeleted;

  public Map<String, Record> getRecords()
  {
    return this.records;
  }

  public void setRecords(Map<String, Record> records)
  {
    this.records = records;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getNamespace()
  {
    return this.namespace;
  }

  public void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }

  public DatasetLinks getLinks()
  {
    return this.links;
  }

  public void setLinks(DatasetLinks links)
  {
    this.links = links;
  }

  public String getIdentifier()
  {
    return this.identifier;
  }

  public void setIdentifier(String identifier)
  {
    this.identifier = identifier;
  }

  public String getOwner()
  {
    return this.owner;
  }

  public void setOwner(String owner)
  {
    this.owner = owner;
  }

  public boolean isIsDeleted()
  {
    return this.isDeleted;
  }

  public void setIsDeleted(boolean isDeleted)
  {
    this.isDeleted = isDeleted;
  }

  /**
   * Starts at 1, adds each reference field's hash (0 when null) and adds 1 when deleted; an empty
   * dataset that is not deleted hashes to 1.
   */
  public int hashCode()
  {
    int $result = 1;
    $result += ((getRecords() == null) ? 0 : getRecords().hashCode());
    $result += ((getName() == null) ? 0 : getName().hashCode());
    $result += ((getNamespace() == null) ? 0 : getNamespace().hashCode());
    $result += ((getLinks() == null) ? 0 : getLinks().hashCode());
    $result += ((getIdentifier() == null) ? 0 : getIdentifier().hashCode());
    $result += ((getOwner() == null) ? 0 : getOwner().hashCode());
    $result += (isIsDeleted() ? 1 : 0);
    return $result;
  }

  /**
   * Delegates to compareTo, so every field, including the full records map, must tie.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj instanceof Dataset)) {
      return compareTo((Dataset)obj) == 0;
    }
    return false;
  }

  /**
   * A null argument returns -1 and the same instance returns 0; otherwise the first field that
   * differs decides.
   */
  public int compareTo(Dataset dataset)
  {
    int $result;
    if (dataset == null) {
      return -1;
    }
    if (dataset == this) {
      return 0;
    }
    Map<String, Record> $thisValue_0 = getRecords(); Map<String, Record> $thatValue_0 = dataset.getRecords();
    // Same reference, including both null, skips the field; otherwise null sorts first.
    if ($thisValue_0 != $thatValue_0) {
      if ($thisValue_0 == null) {
        return -1;
      }
      if ($thatValue_0 == null) {
        return 1;
      }
      // Maps use their own compareTo only when the implementation is Comparable; otherwise unequal
      // maps are ordered by hashCode, and equal hashes fall through as a tie.
      if (($thisValue_0 instanceof Comparable)) {
        $result = ((Comparable)$thisValue_0).compareTo($thatValue_0);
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
    // Name, namespace, identifier and owner are Strings, so they are ordered by String's natural
    // order when both are set.
    String $thisValue_1 = getName(); String $thatValue_1 = dataset.getName();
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
    String $thisValue_2 = getNamespace(); String $thatValue_2 = dataset.getNamespace();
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
        if ($thisValueSigHash > $thatValueSigHash) {
          return 1;
        }
      }
    }
    // Links are compared by natural order when Comparable, otherwise by equals and then hashCode.
    DatasetLinks $thisValue_3 = getLinks(); DatasetLinks $thatValue_3 = dataset.getLinks();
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
    String $thisValue_4 = getIdentifier(); String $thatValue_4 = dataset.getIdentifier();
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
    String $thisValue_5 = getOwner(); String $thatValue_5 = dataset.getOwner();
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
    // The deleted flag is checked last: a non-deleted dataset sorts before a deleted one, and
    // matching flags give 0.
    if ((!isIsDeleted()) && (dataset.isIsDeleted())) {
      $result = -1;
    } else if ((isIsDeleted()) && (!dataset.isIsDeleted())) {
      $result = 1;
    } else {
      $result = 0;
    }return $result;
  }
}
