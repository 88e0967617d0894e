/*
 * Holds one issue from an issue-tracking system as plain fields plus a list of custom fields, and
 * turns it into a pretty-printed XML string. toXml builds a ralrolinIssue root element and passes
 * each scalar value to an XmlValueHelper in a fixed order. Dates go through a per-thread UTC
 * formatter, custom fields are appended last, and the tree is written by a dom4j XMLWriter into a
 * StringWriter.
 */
package net.ralrolin.scmi.issuetracking;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.ralrolin.resourcedefs.customfield.ICustomField;
import net.ralrolin.scmi.util.XmlValueHelper;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class RalrolinIssue {

  /**
   * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
   * instance and toXml can run on several threads at once. With this pattern and the UTC zone, a
   * Date at epoch 0 becomes "1970-01-01 00:00:00Z", where the Z is a literal letter.
   */
  private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>(){
    @Override
    protected DateFormat initialValue() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }
  };

  private String _issueSystem;
  private String _uid;
  private URL _url;
  private String _title;
  private String _summary;
  private String _description;
  private Date _createdDate;
  private Date _modifiedDate;
  /**
   * Starts as an empty ArrayList. setCustomFields stores the caller's list itself, so later
   * addCustomField calls, and changes made through getCustomFields, act on that same list. It must
   * be non-null when toXml runs, because customFieldsToXml calls size() on it.
   */
  private List<ICustomField> _customFields; 

  public RalrolinIssue(String issueSystem) {
    _issueSystem = issueSystem;
    _customFields = new ArrayList<ICustomField>();
  }

  public Date getCreatedDate() {
    return _createdDate;
  }
  public void setCreatedDate(Date createdDate) {
    _createdDate = createdDate;
  }
  public String getDescription() {
    return _description;
  }
  public void setDescription(String description) {
    _description = description;
  }
  public String getIssueSystem() {
    return _issueSystem;
  }
  public void setIssueSystem(String issueSystem) {
    _issueSystem = issueSystem;
  }
  public Date getModifiedDate() {
    return _modifiedDate;
  }
  public void setModifiedDate(Date modifiedDate) {
    _modifiedDate = modifiedDate;
  }
  public String getSummary() {
    return _summary;
  }
  public void setSummary(String summary) {
    _summary = summary;
  }
  public String getTitle() {
    return _title;
  }
  public void setTitle(String title) {
    _title = title;
  }
  public String getUid() {
    return _uid;
  }
  public void setUid(String uid) {
    _uid = uid;
  }

  public URL getUrl() {
    return _url;
  }
  public void setUrl(URL url) {
    _url = url;
  }

  public void setCustomFields(List<ICustomField> customFields) {
    _customFields = customFields;
  }

  public List<ICustomField> getCustomFields() {
    return _customFields;
  }

  public void addCustomField(ICustomField customField) {
    _customFields.add(customField);
  }

  /**
   * With no custom fields nothing is written, not even an empty customFields element. Otherwise
   * each field builds its own child element, in list order, under a single customFields wrapper.
   */
  private void customFieldsToXml(Element root, List<ICustomField> customFields) {
    if(customFields.size() == 0) return;
    
    Element element = root.addElement("customFields"); 
    
    for(ICustomField field : customFields) {
      element.add(field.createElement(""));
    }
  }
  
  /**
   * @return Ralrolin Issue in xml form, in UTF-8 encoding.
   * @throws IOException
   */
  public String toXml() throws IOException {

    Document doc = DocumentFactory.getInstance().createDocument();
    Element root = doc.addElement("ralrolinIssue");
    XmlValueHelper helper = new XmlValueHelper(root);
    // Values are passed in this fixed order, which sets the order of the children in the output.
    // An absent url or date is passed as null rather than formatted.
    helper.addIfNull("issueSystem", getIssueSystem());
    helper.addIfNull("uid", getUid());
    helper.addIfNull("url", getUrl() == null ? null : getUrl().toString());
    helper.addIfNull("title", getTitle());
    helper.addIfNull("summary", getSummary());
    helper.addXmlIfNull("description", getDescription());
    helper.addIfNull("createdDate", getCreatedDate() == null ? null : dateFormat.get().format(getCreatedDate()));
    helper.addIfNull("modifiedDate", getModifiedDate() == null ? null : dateFormat.get().format(getModifiedDate()));

    customFieldsToXml(root, getCustomFields());

    // The UTF-8 setting names the encoding in the XML declaration. The returned value is a Java
    // String, so the caller decides the bytes when it writes them out.
    OutputFormat outformat = OutputFormat.createPrettyPrint();
    outformat.setEncoding("UTF-8");

    StringWriter result = new StringWriter();
    XMLWriter writer = new XMLWriter(result, outformat);
    writer.write(doc);
    // Flushing pushes anything the XMLWriter still buffers into the StringWriter before its text
    // is read.
    writer.flush();
    return result.toString();
  }
}
