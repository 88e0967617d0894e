package net.ralrolin.scmi.rtc.entity;

import java.util.ArrayList;
import java.util.Date;

import net.ralrolin.resourcedefs.customfield.CustomDateField;
import net.ralrolin.resourcedefs.customfield.CustomTextField;
import net.ralrolin.resourcedefs.customfield.ICustomField;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.rtc.util.Constants;

import org.apache.hadoop.io.Writable;

/**
 * Class represents a single file in a Jazz SCM.
 */
public class RTCFile extends ScmiFile implements Writable {
	
	/**
	 * Constructor.
	 *
	 * @param eventType
	 *            The file type.
	 * @param path
	 *            The path of the file.
	 * @param revision
	 *            File revision name.
	 * @param lastModified
	 *            File date throughout epoch.
	 * @param size
	 *            File size.
	 */
	public RTCFile(EventType eventType, String path, long revision, long lastModified, long size) {
		// The revision is stored as its decimal string, so 0L becomes "0". Size is passed before
		// lastModified, the reverse of this constructor's parameter order.
		super(eventType, path, Long.toString(revision), size, lastModified);
		
	}

	/**
	 * Files built here always start as ADDED, with Constants.DOWNLOAD_ID as their download
	 * handler.
	 */
	public RTCFile(String filePath, String fileRevision, long commitDate, String author) {
		super();
		setPath(filePath);
        setAction(EventType.ADDED);
        setDownloadHandlerId(Constants.DOWNLOAD_ID);
        setRevision(fileRevision);
        CustomDateField commitDateField = new CustomDateField();
        commitDateField.setName(Constants.LAST_CHANGED_DATE_KEY);
        commitDateField.setDate(new Date(commitDate));
        CustomTextField commitAuthorField = new CustomTextField();
        commitAuthorField.setName(Constants.LAST_CHANGED_AUTHOR_KEY);
        commitAuthorField.setText(author);
        ArrayList<ICustomField> customFieldList= new ArrayList<ICustomField>();
        customFieldList.add(commitDateField);
        customFieldList.add(commitAuthorField);
        // Both custom fields are attached only when the author is non-blank and the commit time is
        // not 0. Otherwise the list is dropped and no custom fields are set here.
        if (author != null && commitDate != 0 && author.trim().length() != 0)
        	this.setCustomFields(customFieldList);
	}
}
