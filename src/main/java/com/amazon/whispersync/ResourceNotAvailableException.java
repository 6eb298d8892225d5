package com.amazon.whispersync;

public class ResourceNotAvailableException
  extends RuntimeException
{
  private static final long serialVersionUID = -1;
  
  
  /**
   * No constructor sets this, so it stays null until setReason is called. getMessage does not
   * include it.
   */
  private String reason;

  public ResourceNotAvailableException() {
    super();
  }
  
  
  /**
   * @param cause
   */
  public ResourceNotAvailableException(Throwable cause) {
    // Calling super() and then initCause leaves the message null instead of deriving it from the
    // cause. The cause is now set, so any later initCause call throws IllegalStateException.
    super();
    initCause(cause);
  }
  /**
   * @param message
   */
  public ResourceNotAvailableException(String message) {
    super(message);
   
  }
  
  /**
   * @param message
   * @param cause
   */
  public ResourceNotAvailableException(String message, Throwable cause) {
    super(message);
    initCause(cause);
  }
  
  /**
   * Get the per-instance reason for this exception
   * @return
   *    the reason code for the exception
   */
  public String getReason() {
    return this.reason;
  }
  
  /**
   * Set the per-instance reason for this exception
   * @param reason
   *    the reason code for the exception
   */
  public void setReason(String reason) {
    this.reason = reason;
  }
  
  
  @Override
  public String getMessage() {
    return super.getMessage();
  }

}
