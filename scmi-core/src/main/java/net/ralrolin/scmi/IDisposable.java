/*
 * Single release method shared by the application, core, handlers and iterators here.
 */
package net.ralrolin.scmi;

public interface IDisposable
{
	void dispose();
}
