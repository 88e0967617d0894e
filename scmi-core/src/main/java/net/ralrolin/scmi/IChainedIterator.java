/*
 * A disposable iterator that accepts a source iterator of the same or a narrower element type.
 */
package net.ralrolin.scmi;

public interface IChainedIterator<T> extends IDisposableIterator<T>
{
	void setSourceIterator( IDisposableIterator<? extends T> sourceIterator );
}
