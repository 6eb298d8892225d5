/*
 * Pairs the client's and the server's copies of a record for one rejected update. Both records are
 * nullable. hashCode sums their hashes, and equals delegates to compareTo, which relies on
 * Record's own compareTo.
 */
package com.amazon.whispersync;

/**
 * A posted update the server did not save: the record as the client sent it ("local") and the
 * record the server holds ("cloud"). It is ordered by local, then cloud; equals means compareTo
 * returns 0.
 */
@SuppressWarnings("unused")
public class Conflict
  implements Comparable<Conflict>
{
  /**
   * Null until setLocal; a null local record sorts before any set one.
   */
  private Record local = null;
  
  private Record cloud = null;
  
  /**
   * the record as the client sent it
   * @return
   *    the local record
   */
  public Record getLocal() {
    return this.local;
  }
  
  public void setLocal(Record local) {
    this.local = local;
  }
  
  /**
   * the record as the server holds it
   * @return
   *    the cloud record
   */
  public Record getCloud() {
    return this.cloud;
  }
  
  public void setCloud(Record cloud) {
    this.cloud = cloud;
  }
  
  @Override
  public int hashCode() {
    // Field hashes are summed, so a conflict with both records null hashes to 1.
    int result = 1;
    // equals and hashCode agree here only as far as Record's hashCode agrees with Record's
    // compareTo.
    result += ((null == this.getLocal()) ? 0 : this.getLocal().hashCode());
    result += ((null == this.getCloud()) ? 0 : this.getCloud().hashCode());
    return result;
  }
    
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof Conflict) {
      return (0 == compareTo(((Conflict) other)));
    }
    return false;
  }

  @Override
  public int compareTo(Conflict another) {
    // A null argument sorts after this conflict.
    if (null == another) {
      return -1;
    }
    if (another == this) {
      return 0;
    }
    // Stays 0 when both records tie, so the final return means equal.
    int comp = 0;
    // Null sorts before any record; two records compare by Record's own order.
    Record o1 = this.getLocal();
    Record o2 = another.getLocal();
    if (o1 != o2) {
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      // The first unequal local record decides, whatever the cloud records hold.
      comp = o1.compareTo(o2);
      if (comp != 0) {
        return comp;
      }
    }
    // The variables are reused; the cloud records are compared only when the local records tie.
    o1 = this.getCloud();
    o2 = another.getCloud();
    if (o1 != o2) {
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      comp = o1.compareTo(o2);
      if (comp != 0) {
        return comp;
      }
    }
    return comp;
  }
}
