/*
 * Describes a subscription by type, subscriber id and a string-to-string info map, all null until
 * set. compareTo orders by type, then info map, then subscriber id, with nulls first. equals holds
 * only when that comparison returns 0, and hashCode sums the three field hashes from a base of 1.
 * The subscription request classes order their subscription fields through this compareTo.
 */
package com.amazon.whispersync;

import java.util.Map;

/**
 * Contains details about the Subscription. 
 */
@SuppressWarnings("unused")
public class Subscription
  implements Comparable<Subscription>
{
  private String subscriptionType = null;
  
  /**
   * The setter stores the map instance it receives, so later changes to that map show through
   * getSubscriptionInfo and alter this object's hash and order.
   */
  private Map<String, String> subscriptionInfo = null;
  
  private String subscriberId = null;
  
  /**
   * the type of subscription
   * @return
   *    the subscriptionType content
   */
  public String getSubscriptionType() {
    return this.subscriptionType;
  }
  
  /**
   * the type of subscription
   * @param subscriptionType
   *    the new subscriptionType content 
   */
  public void setSubscriptionType(String subscriptionType) {
    this.subscriptionType = subscriptionType;
  }
  
  /**
   * A map describing the subscription
   * @return
   *    the subscriptionInfo element content
   */
  public Map<String, String> getSubscriptionInfo() {
    return this.subscriptionInfo;    
  }
  
  /**
   * A map describing the subscription
   * @param subscriptionInfo
   *    the new subscriptionInfo element content
   */
  public void setSubscriptionInfo(Map<String, String> subscriptionInfo) {
    this.subscriptionInfo = subscriptionInfo;
  }
  
  /**
   * the id of the subscriber
   * @return
   *    the subscriberId element content
   */
  public String getSubscriberId() {
    return this.subscriberId;    
  }
  
  /**
   * the id of the subscriber
   * @param subscriberId
   *    the new subscriberId element content
   */
  public void setSubscriberId(String subscriberId) {
    this.subscriberId = subscriberId;
  }
  
  @Override
  public int hashCode() {
    int result = 1;
    // Example: type hash 10, a null info map and subscriber id hash 20 give 1 + 10 + 0 + 20 = 31.
    result += ((null == this.getSubscriptionType()) ? 0 : this.getSubscriptionType().hashCode());
    result += ((null == this.getSubscriptionInfo()) ? 0 : this.getSubscriptionInfo().hashCode());
    result += ((null == this.getSubscriberId()) ? 0 : this.getSubscriberId().hashCode());
    return result;
  }
    
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof Subscription) {
      return (0 == compareTo(((Subscription) other)));
    }
    return false;
  }

  @Override
  public int compareTo(Subscription another) {
    // A null argument returns -1, placing this subscription before null.
    if (null == another) {
      return -1;
    }
    if (another == this) {
      return 0;
    }
    int comp = 0;
    String o1 = this.getSubscriptionType();
    String o2 = another.getSubscriptionType();
    // Types are compared with String.compareTo when the references differ; e.g. "push" against
    // "pull" compares 's' with 'l' and returns 7, which ends the comparison.
    if (o1 != o2) {
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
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
    Map<String, String> o11 = this.getSubscriptionInfo();
    Map<String, String> o21 = another.getSubscriptionInfo();
    if (o11 != o21) {
      if (null == o11) {
        return -1;
      }
      if (null == o21) {
        return 1;
      }
      // The info map uses its own compareTo only if the runtime map implements Comparable.
      // Otherwise equal maps move on to the subscriber id, and unequal maps are ordered by hash
      // code; e.g. hashes 8 and 3 return 1.
      if (o11 instanceof Comparable) {
        @SuppressWarnings("unchecked")
        Comparable<Map<String, String>> c11 = ((Comparable<Map<String, String>>) o11);
        comp = c11.compareTo(o21);
        if (0 != comp) {
          return comp;
        }
      } else {
        if (false == o11.equals(o21)) {
          int h1 = o11.hashCode();
          int h2 = o21.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    o1 = this.getSubscriberId();
    o2 = another.getSubscriberId();
    // The subscriber id is the last key compared; a null id sorts before a non-null one.
    if (o1 != o2) {
      if (o1 == null) {
        return -1;
      }
      if (o2 == null) {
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
    // All three fields tied, so comp is 0 here.
    return comp;
  }
}
