/*
 * Stand-in for the ATG platform class atg.nucleus.ServiceException.
 */
package atg.nucleus;

/**
 * Thrown when a service cannot start or stop.
 */

public class ServiceException extends Exception {
  public ServiceException(String pMessage)
    { super(pMessage); }
}
