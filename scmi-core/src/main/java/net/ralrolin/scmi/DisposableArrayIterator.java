/*
 * Adapts an array or collection to the disposable iterator contract by delegating to the
 * collection's own iterator. Dispose drops that iterator, so hasNextImpl and next must not follow
 * it.
 */
package net.ralrolin.scmi;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class DisposableArrayIterator<T> extends AbstractInterruptibleIterator<T>
{
	private Iterator<T> _iterator;
	
	public DisposableArrayIterator( final T... elements )
	{
		this( Arrays.asList( elements ) );
	}
	
	public DisposableArrayIterator( final Collection<T> elements )
	{
		_iterator = elements.iterator();
	}
	
	public void dispose()
	{
		_iterator = null;
	}
	
	@Override
	public boolean hasNextImpl()
	{
		return _iterator.hasNext();
	}

	public T next()
	{
		return _iterator.next();
	}

}
