/*
 * Stand-in for the ATG platform class atg.core.util.ThreadLocalsState.
 */
package atg.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The values that some thread locals had on a thread.
 */

public class ThreadLocalsState {

  final List<ThreadLocal<?>> mThreadLocals;
  final List<Object> mValues = new ArrayList<Object>();

  ThreadLocalsState(List<ThreadLocal<?>> pThreadLocals) {
    mThreadLocals = pThreadLocals;
    for (ThreadLocal<?> threadLocal : pThreadLocals)
      mValues.add(threadLocal.get());
  }

  /** Gives the thread locals back the saved values on this thread */
  @SuppressWarnings("unchecked")
  public void restoreToCurrentThread() {
    for (int i = 0; i < mThreadLocals.size(); i++)
      ((ThreadLocal<Object>) mThreadLocals.get(i)).set(mValues.get(i));
  }
}
