/*
 * Iterates over an empty varargs array, so it yields no elements.
 */
package net.ralrolin.scmi;

public class EmptyDisposableIterator<T> extends DisposableArrayIterator<T>
{
	public EmptyDisposableIterator()
	{
		super();
	}
}
