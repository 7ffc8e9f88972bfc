/*
 * Stand-in for the ATG platform class atg.nucleus.registry.NucleusRegistry.
 */
package atg.nucleus.registry;

import java.util.HashMap;
import java.util.Map;

/**
 * Records which web application, by its context name, holds a Nucleus of its
 * own, keyed by the class loader of the calling thread.
 */

public class NucleusRegistry {

  final Map<Object, String> mEntries = new HashMap<Object, String>();

  /** Returns the key of the calling thread: its context class loader */
  public Object getKey()
    { return Thread.currentThread().getContextClassLoader(); }

  /** Registers the web application under the calling thread's key */
  public synchronized void register(String pContextName)
    { mEntries.put(getKey(), pContextName); }

  /** Removes the web application's entry under the key */
  public synchronized void unregister(String pContextName, Object pKey)
    { mEntries.remove(pKey, pContextName); }
}
