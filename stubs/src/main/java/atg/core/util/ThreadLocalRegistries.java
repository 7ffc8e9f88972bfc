/*
 * Stand-in for the ATG platform class atg.core.util.ThreadLocalRegistries.
 */
package atg.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry of thread locals whose values can be saved and put back
 * together.
 */

public class ThreadLocalRegistries {

  /** The thread locals of the request being served */
  public static final ThreadLocalRegistries REQUEST_REGISTRY = new ThreadLocalRegistries();

  final List<ThreadLocal<?>> mThreadLocals = new ArrayList<ThreadLocal<?>>();

  /** Adds a thread local to the registry and returns it */
  public synchronized <T> ThreadLocal<T> register(ThreadLocal<T> pThreadLocal) {
    mThreadLocals.add(pThreadLocal);
    return pThreadLocal;
  }

  /** Returns the values the registered thread locals have on this thread */
  public synchronized ThreadLocalsState getCurrentThreadLocalsState()
    { return new ThreadLocalsState(new ArrayList<ThreadLocal<?>>(mThreadLocals)); }
}
