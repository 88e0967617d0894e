package net.ralrolin.scmi;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;

/**
 * Common base class for {@link IDisposableIterator} implementations that can be interrupted via the
 * {@link Thread#interrupt()} method.
 */
public abstract class AbstractInterruptibleIterator<T>  implements IDisposableIterator<T> {

  /**
   * Checks the interrupt flag on every call without clearing it, so once interrupted, each further
   * call throws instead of advancing.
   */
  public final boolean hasNext() throws ScmiException {
    if (Thread.currentThread().isInterrupted()){
      throw new ScmiException(ErrorType.INTERNAL_ERROR, "Processing was interrupted.");
    }
    return hasNextImpl();
  }

  protected abstract boolean hasNextImpl();

  public void dispose() {
    // Default implementation does nothing.
  }
}
