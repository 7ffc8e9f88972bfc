/*
 * Stand-in for the ATG platform class atg.core.exception.BadValueException.
 */
package atg.core.exception;

/**
 * Thrown when a value cannot be converted to the type it is meant for.
 */

public class BadValueException extends Exception {
  public BadValueException(String pMessage)
    { super(pMessage); }
}
