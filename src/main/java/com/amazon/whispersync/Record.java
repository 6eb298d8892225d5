/*
 * Holds one synchronized record: its type, key, value, server sync count, deletion flag and
 * last-updated time, each set through plain setters. compareTo orders records by all six fields in
 * declaration order. equals is true exactly when that comparison returns 0, so two records are
 * equal only when every field matches. hashCode sums the field hashes from a base of 1.
 */
package com.amazon.whispersync;

@SuppressWarnings("unused")
public class Record
  implements Comparable<Record>
{
  private String type = null;
  
  private String key = null;
  
  /**
   * Boxed so it can be null; a null count sorts before any number.
   */
  private Long serverSyncCount = null;
  
  private String value = null;
  
  /**
   * Primitive flag, false by default; it adds 1 to the hash when true.
   */
  private boolean isDeleted = false;
  
  /**
   * Kept as a string, so ordering by it is lexicographic by character.
   */
  private String lastUpdatedTime = null;
  
  public String getType() {
    return this.type;
  }
  
  public void setType(String type) {
    this.type = type;
  }
  
  public String getKey() {
    return this.key;
  }
  
  public void setKey(String key) {
    this.key = key;
  }
  
  public Long getServerSyncCount() {
    return this.serverSyncCount;
  }
  
  public void setServerSyncCount(Long serverSyncCount) {
    this.serverSyncCount = serverSyncCount;
  }
  
  public String getValue() {
    return this.value;    
  }
  
  public void setValue(String value) {
    this.value = value;
  }
  
  public boolean isIsDeleted() {
    return this.isDeleted;
  }
  
  public void setIsDeleted(boolean isDeleted) {
    this.isDeleted = isDeleted;
  }
  
  public String getLastUpdatedTime() {
    return this.lastUpdatedTime;
  }
  
  public void setLastUpdatedTime(String lastUpdatedTime) {
    this.lastUpdatedTime = lastUpdatedTime;
  }
  
  @Override
  public int hashCode() {
    // The result is the sum of the field hashes plus the deletion flag, starting from 1; e.g. a
    // record with only isDeleted true and every other field null hashes to 2.
    int result = 1;
    result += ((null == this.getType()) ? 0 : this.getType().hashCode());
    result += ((null == this.getKey()) ? 0 : this.getKey().hashCode());
    result += ((null == this.getServerSyncCount()) ? 0 : this.getServerSyncCount().hashCode());
    result += ((null == this.getValue()) ? 0 : this.getValue().hashCode());
    result += ((this.isIsDeleted()) ? 1 : 0);
    result += ((null == this.getLastUpdatedTime()) ? 0 : this.getLastUpdatedTime().hashCode());
    return result;
  }
    
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof Record) {
      return (0 == compareTo(((Record) other)));
    }
    return false;
  }

  @Override
  public int compareTo(Record another) {
    // A null argument gives -1, placing this record before null.
    if (null == another) {
      return -1;
    }
    if (another == this) {
      return 0;
    }
    int comp = 0;
    String o1 = this.getType();
    String o2 = another.getType();
    // Each field is compared only when the references differ. Both null or the same object moves
    // on; a null on this side sorts first (-1), and a null on the other side sorts last (1).
    if (o1 != o2) {
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      if (o1 instanceof Comparable) {
        // String.compareTo is lexicographic; e.g. type "a" against "b" returns -1, and any nonzero
        // result ends the comparison.
        comp = o1.compareTo(o2);
        if (comp != 0) {
          return comp;
        }
      } else {
        if (o1.equals(o2) == false) {
          int h1 = o1.hashCode();
          int h2 = o2.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    o1 = this.getKey();
    o2 = another.getKey();
    if (o1 != o2) {
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      if (o1 instanceof Comparable) {
        comp = o1.compareTo(o2);
        if (comp != 0) {
          return comp;
        }
      } else {
        if (o1.equals(o2) == false) {
          int h1 = o1.hashCode();
          int h2 = o2.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    Long o3 = this.getServerSyncCount();
    Long o4 = another.getServerSyncCount();
    // The != test compares references, so equal Long values held in different objects still reach
    // compareTo, which then gives 0; sync count 3 against 5 returns -1.
    if (o3 != o4) {
      if (o3 == null) {
        return -1;
      }
      if (o4 == null) {
        return 1;
      }
      if (o3 instanceof Comparable) {
        comp = o3.compareTo(o4);
        if (comp != 0) {
          return comp;
        }
      } else {
        if (o3.equals(o4) == false) {
          int h1 = o3.hashCode();
          int h2 = o4.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    o1 = this.getValue();
    o2 = another.getValue();
    if (o1 != o2) {
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      if (o1 instanceof Comparable) {
        comp = o1.compareTo(o2);
        if (comp != 0) {
          return comp;
        }
      } else {
        if (o1.equals(o2) == false) {
          int h1 = o1.hashCode();
          int h2 = o2.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    // A live record (false) sorts before a deleted one (true); equal flags move on to the
    // timestamp.
    if ((this.isIsDeleted() == false) && (another.isIsDeleted() == true)) {
      return -1;
    }
    if ((this.isIsDeleted() == true) && (another.isIsDeleted() == false)) {
      return 1;
    }
    o1 = this.getLastUpdatedTime();
    o2 = another.getLastUpdatedTime();
    if (o1 != o2) {
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      if (o1 instanceof Comparable) {
        comp = o1.compareTo(o2);
        if (comp != 0) {
          return comp;
        }
      } else {
        if (o1.equals(o2) == false) {
          int h1 = o1.hashCode();
          int h2 = o2.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    // Reaching here means every field tied, so comp holds 0.
    return comp;
  }
}
