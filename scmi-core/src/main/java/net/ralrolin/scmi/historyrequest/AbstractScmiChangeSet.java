/*
 * Base for change sets that keeps the id, date, comment, author and custom fields in fields with
 * plain getters and setters. Subclasses supply the files. The copy constructor takes all five
 * values from any IScmiChangeSet. equals and hashCode look only at the id, date, comment and
 * author.
 */
package net.ralrolin.scmi.historyrequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.ralrolin.resourcedefs.customfield.ICustomField;

/**
 * Holds the id, date, comment, author and custom fields of a change set; subclasses provide the files.
 */
public abstract class AbstractScmiChangeSet implements IScmiChangeSet {

	private String _id;
	private Date _date;
	private String _comment;
	private String _author;
	/**
	 * Starts empty and never null; getCustomFields() returns this list itself, so callers add
	 * fields to it directly.
	 */
	private List<ICustomField> _customFields = new ArrayList<ICustomField>();

	public AbstractScmiChangeSet() {
	}

	public AbstractScmiChangeSet(IScmiChangeSet changeSet) {
		_id = changeSet.getId();
		_date = changeSet.getDate();
		_comment = changeSet.getComment();
		_author = changeSet.getAuthor();
		// Copies the list but not the fields, so both change sets share the same field objects.
		_customFields.addAll(changeSet.getCustomFields());
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public Date getDate() {
		return _date;
	}

	public void setDate(Date date) {
		_date = date;
	}

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	public String getAuthor() {
		return _author;
	}

	public void setAuthor(String author) {
		_author = author;
	}

	public List<ICustomField> getCustomFields() {
		return _customFields;
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so instances of different subclasses with the same four values are
		// equal. Custom fields and files are not compared.
		if (!(obj instanceof AbstractScmiChangeSet)) {
			return false;
		}
		AbstractScmiChangeSet other = (AbstractScmiChangeSet) obj;
		return Objects.equals(_id, other._id) && Objects.equals(_date, other._date)
				&& Objects.equals(_comment, other._comment) && Objects.equals(_author, other._author);
	}

	@Override
	public int hashCode() {
		// Hashes the same four values that equals compares.
		return Objects.hash(_id, _date, _comment, _author);
	}
}
