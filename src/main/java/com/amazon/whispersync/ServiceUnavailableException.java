/*
 * Unchecked exception for an unavailable service, with an optional retryAfter string set after
 * construction.
 */
package com.amazon.whispersync;

public class ServiceUnavailableException
  extends RuntimeException
{
  private static final long serialVersionUID = -1;
  
  
  private String retryAfter;

  public ServiceUnavailableException() {
    super();
  }
  /**
   * @param cause
   */
  public ServiceUnavailableException(Throwable cause) {
    super();
    // The cause is attached via initCause after the no-argument super, so getMessage stays null.
    initCause(cause);
  }


  /**
   * @return the retryAfter
   */
  public String getRetryAfter() {
    return retryAfter;
  }


  /**
   * @param retryAfter the retryAfter to set
   */
  public void setRetryAfter(String retryAfter) {
    this.retryAfter = retryAfter;
  }
}
