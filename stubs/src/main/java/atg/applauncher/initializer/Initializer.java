/*
 * Stand-in for the ATG platform interface atg.applauncher.initializer.Initializer.
 */
package atg.applauncher.initializer;

/**
 * A class named by a module's ATG-Nucleus-Initializer attribute, run before
 * Nucleus starts.
 */

public interface Initializer {
  public void initialize();
}
