/*
 * Carries the subscription to post against a dataset as request data, on top of the DatasetRequest
 * fields. equals delegates to compareTo, which orders by subscription first and then defers to
 * super.compareTo. hashCode combines the same two parts.
 */
package com.amazon.whispersync;

/**
 * Request to post a subscription to a dataset.
 */
@SuppressWarnings("unused")
public class PostDatasetSubscriptionRequest
  extends DatasetRequest 
{
  /**
   * Null until setSubscription is called; a null subscription adds 0 to the hash and sorts before
   * any non-null one.
   */
  private Subscription subscription = null;

  /**
   * subscription object
   * @return
   *     the subscription object content
   */
  public Subscription getSubscription() {
    return this.subscription;    
  }

  /**
   * subscription object
   * @param subscription
   *      The new subscription object content
   */
  public void setSubscription(Subscription subscription) {
    this.subscription = subscription;
  }
  
  @Override
  public int hashCode() {
    int result = 1;
    // Example: subscription hash 5 and super hash 7 give (1 + 5) * 31 + 7 = 193.
    result += ((null == this.getSubscription()) ? 0 : this.getSubscription().hashCode());
    result = (31 * result) + super.hashCode();
    return result;
  }
    
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof PostDatasetSubscriptionRequest) {
      return (0 == compareTo(((PostDatasetSubscriptionRequest) other)));
    }
    return false;
  }

  @Override
  public int compareTo(HttpRequest another) {
    if (null == another) {
      return -1;
    }
    if (another == this) {
      return 0;
    }
    // Any HttpRequest of another class sorts after this one, so this call never reports a mixed
    // pair as equal.
    if (!(another instanceof PostDatasetSubscriptionRequest)) {
      return 1;
    }
    PostDatasetSubscriptionRequest t = ((PostDatasetSubscriptionRequest) another);
    int comp = 0;
    Subscription o1 = this.getSubscription();
    Subscription o2 = t.getSubscription();
    // Identical references, including both null, skip straight to the superclass comparison;
    // otherwise a non-null pair is ordered by Subscription.compareTo.
    if (o1 != o2) {
      if (null == o1) {
        return -1;
      }
      if (null == o2) {
        return 1;
      }
      if (o1 instanceof Comparable) {
        comp = o1.compareTo(o2);
        if (0 != comp) {
          return comp;
        }
      } else {
        if (false == o1.equals(o2)) {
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
    comp = super.compareTo(another);
    if (0 != comp) {
      return comp;
    }
    return comp;
  }
}
