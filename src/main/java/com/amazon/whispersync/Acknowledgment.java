/*
 * Holds a saved update's key and server sync count, both nullable and set through plain setters.
 * hashCode sums the field hashes. equals delegates to compareTo, which orders by key, then count,
 * with null before any value.
 */
package com.amazon.whispersync;

/**
 * Acknowledgment of one saved update: the key of the record and the serverSyncCount the server
 * gave it. It is ordered by key, then serverSyncCount; equals means compareTo returns 0.
 */
@SuppressWarnings("unused")
public class Acknowledgment
  implements Comparable<Acknowledgment>
{
  private String key = null;
  
  private Long serverSyncCount = null;
  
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
  
  @Override
  public int hashCode() {
    // Field hashes are summed, so an acknowledgment with both fields null hashes to 1.
    int result = 1;
    // Equal acknowledgments hash the same, because equal keys have equal String hashes and equal
    // counts have equal Long hashes.
    result += ((null == this.getKey()) ? 0 : this.getKey().hashCode());
    result += ((null == this.getServerSyncCount()) ? 0 : this.getServerSyncCount().hashCode());
    return result;
  }
    
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof Acknowledgment) {
      return (0 == compareTo(((Acknowledgment) other)));
    }
    return false;
  }

  @Override
  public int compareTo(Acknowledgment another) {
    // A null argument sorts after this acknowledgment.
    if (null == another) {
      return -1;
    }
    if (another == this) {
      return 0;
    }
    // Stays 0 when both fields tie, so the final return reports equality.
    int comp = 0;
    // Null sorts before any value, for both fields.
    String o1 = this.getKey();
    String o2 = another.getKey();
    if (o1 != o2) {
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      // String order applies, so key "a" sorts before "b" whatever the counts are; the count is
      // read only when the keys are equal.
      comp = o1.compareTo(o2);
      if (comp != 0) {
        return comp;
      }
    }
    Long o3 = this.getServerSyncCount();
    Long o4 = another.getServerSyncCount();
    // Distinct Long instances holding the same count tie in compareTo.
    if (o3 != o4) {
      if (o3 == null) {
        return -1;
      }
      if (o4 == null) {
        return 1;
      }
      // Numeric order: a count of 7 sorts before 12.
      comp = o3.compareTo(o4);
      if (comp != 0) {
        return comp;
      }
    }
    return comp;
  }
}
