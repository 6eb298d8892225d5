/*
 * Response to posting a directory subscription that holds no fields beyond HttpResponse, so
 * equals, hashCode and compareTo reduce to the superclass values once the runtime class matches.
 */
package com.amazon.whispersync;

/**
 * Response to posting a subscription for a directory.
 */
@SuppressWarnings("unused")
public class PostDirectorySubscriptionResponse
  extends HttpResponse 
{
  
  public PostDirectorySubscriptionResponse() {
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = (31 * result) + super.hashCode();
    return result;
  }
    
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof PostDirectorySubscriptionResponse) {
      return (0 == compareTo(((PostDirectorySubscriptionResponse) other)));
    }
    return false;
  }

  @Override
  public int compareTo(HttpResponse another) {
    if (null == another) {
      return -1;
    }
    if (another == this) {
      return 0;
    }
    // Any other HttpResponse class sorts after this one, so a mixed pair never compares equal
    // here.
    if (!(another instanceof PostDirectorySubscriptionResponse)) {
      return 1;
    }
    int comp = 0;
    comp = super.compareTo(another);
    if (0 != comp) {
      return comp;
    }
    return comp;
  }
}
