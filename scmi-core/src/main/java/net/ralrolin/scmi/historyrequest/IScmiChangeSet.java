/*
 * Read-only view of one change set: its id, date, comment and author, and an iterator over the
 * files it touched.
 */
package net.ralrolin.scmi.historyrequest;

import java.util.Date;

import net.ralrolin.resourcedefs.customfield.ICustomFieldHolder;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;

public interface IScmiChangeSet extends ICustomFieldHolder {

	public String getId();

	public Date getDate();

	public String getComment();

	public String getAuthor();

	public IDisposableIterator<? extends ScmiFile> createFileIterator();
}
