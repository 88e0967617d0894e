/*
 * Iterator form whose hasNext and next may throw ScmiException, and which can also be disposed.
 */
package net.ralrolin.scmi;

import net.ralrolin.scmi.exception.ScmiException;

public interface IDisposableIterator<T> extends IDisposable
{
	boolean hasNext() throws ScmiException ;
	
	T next() throws ScmiException;
}
