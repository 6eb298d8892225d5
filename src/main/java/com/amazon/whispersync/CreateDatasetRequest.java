/*
 * Request body with a dataset name, a namespace and an optional Subscription, all nullable and set
 * through setters. hashCode folds its own fields into the superclass hash. equals delegates to
 * compareTo, which compares its own fields first and leaves ties to HttpRequest's comparison.
 */
package com.amazon.whispersync;

/**
 * Request to create a dataset, or to get the live one of the same name and namespace. The
 * subscription is set only when push notifications are supported.
 */
@SuppressWarnings("unused")
public class CreateDatasetRequest
  extends CustomerRequest 
{
  /**
   * Null until setName; compareTo orders requests by name first.
   */
  private String name = null;
  
  private String namespace = null;
  
  /**
   * Left null when no subscription is sent, and compareTo then sorts this request before one that
   * has a subscription.
   */
  private Subscription subscription = null;

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNamespace() {
    return this.namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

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
    // Field hashes are summed, a null field adding 0, then mixed with the superclass: a request
    // with every field null hashes to 31 + super.hashCode().
    result += ((null == this.getName()) ? 0 : this.getName().hashCode());
    result += ((null == this.getNamespace()) ? 0 : this.getNamespace().hashCode());
    result += ((null == this.getSubscription()) ? 0 : this.getSubscription().hashCode());
    result = (31 * result) + super.hashCode();
    return result;
  }
    
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    // Any CreateDatasetRequest passes this check, and compareTo then looks at every field, the
    // inherited ones included.
    if (other instanceof CreateDatasetRequest) {
      return (0 == compareTo(((CreateDatasetRequest) other)));
    }
    return false;
  }

  @Override
  public int compareTo(HttpRequest another) {
    // A null argument sorts after this request, and any other request type sorts before it.
    if (null == another) {
      return -1;
    }
    if (another == this) {
      return 0;
    }
    // Returning 1 puts other HttpRequest types before this one, so the cast below is reached only
    // for this type.
    if (!(another instanceof CreateDatasetRequest)) {
      return 1;
    }
    CreateDatasetRequest t = ((CreateDatasetRequest) another);
    // Stays 0 while the fields tie; it is never returned, because the superclass comparison runs
    // at the end.
    int comp = 0;
    // Fields are compared in the order name, namespace, subscription, and the first unequal one
    // decides. A null field sorts before a non-null one.
    String o1 = this.getName();
    String o2 = t.getName();
    if (o1 != o2) {
      if (null == o1) {
        return -1;
      }
      if (null == o2) {
        return 1;
      }
      // String order applies: name "books" sorts before "games" whatever the namespace or
      // subscription.
      comp = o1.compareTo(o2);
      if (0 != comp) {
        return comp;
      }
    }
    o1 = this.getNamespace();
    o2 = t.getNamespace();
    if (o1 != o2) {
      if (null == o1) {
        return -1;
      }
      if (null == o2) {
        return 1;
      }
      // Reached only with equal names, so the namespace breaks the tie.
      comp = o1.compareTo(o2);
      if (0 != comp) {
        return comp;
      }
    }
    Subscription o11 = this.getSubscription();
    Subscription o21 = t.getSubscription();
    if (o11 != o21) {
      if (null == o11) {
        return -1;
      }
      if (null == o21) {
        return 1;
      }
      // Uses Subscription's own compareTo, so that class's field order decides.
      comp = o11.compareTo(o21);
      if (0 != comp) {
        return comp;
      }
    }
    // Only reached when all three fields tie; the superclass fields then decide.
    return super.compareTo(another);
  }
}
