/*
 * Builds an iterator from determineNext by keeping one element read ahead; a null from
 * determineNext ends the iteration, so null can never be an element.
 */
package net.ralrolin.scmi;

import net.ralrolin.scmi.exception.ScmiException;

public abstract class DisposableBufferedIterator<T> extends AbstractInterruptibleIterator<T>
{
	private T _next = null;
	private boolean _isPrimed = false;
	
	@Override
	public final boolean hasNextImpl() throws ScmiException
	{
		if ( !_isPrimed )
		{
			// get the first element
			_isPrimed = true;
			// The nested next returns the initial null, which is dropped, and stores the first
			// produced element.
			next();
		}

		return _next != null;
	}

	@Override
	public final T next() throws ScmiException
	{
		if ( !_isPrimed )
		{
			// get the first element
			_isPrimed = true;
			next();
		}
		
		final T toReturn = _next;
		_next = determineNext();
		return toReturn;
	}
	
	protected abstract T determineNext() throws ScmiException;

}
