package net.ralrolin.scmi.util;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads and writes simple child elements of one parent. The default date pattern has a space
 * between date and time, unlike the 'T' that ScmiUtil.formatUtc writes, so the two formats are not
 * interchangeable.
 */
public class XmlValueHelper {

	private static final Logger LOGGER=Logger.getLogger(XmlValueHelper.class);
	
	/**
	 * SimpleDateFormat cannot be shared between threads. A helper keeps the instance of the thread
	 * that built it, so it should be used on that thread.
	 */
	private static final ThreadLocal<DateFormat> defaultDateFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {  // Separate simple format per thread....
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));  // ISO 8601 style
			return dateFormat;
		}
	};
	
	private Element parent;
	private DateFormat dateFormat;

	
	public XmlValueHelper(Element parent) {
		this(parent, defaultDateFormat.get());
	}
	
	
	public XmlValueHelper(Element parent, DateFormat dateFormat) {
		this.parent = parent;
		this.dateFormat = dateFormat;
	}
	
	
	/** 
	 * Get the inner text of the element with the given name, as a string.
	 * If no such element exists, return null.
	 * 
	 * @param fieldname element name
	 * @return text
	 */
	public String getStringValue(String fieldname) {
		return getValueInternal(fieldname);
	}

	
	/** 
	 * Get the inner text of the element with the given name, as an integer.
	 * If no such element exists, return null.
	 * 
	 * @param fieldname element name
	 * @return integer value
	 */
	public Integer getIntegerValue(String fieldname) {
		// Empty text counts as missing. Text is not trimmed, so " 5" or "abc" throws
		// NumberFormatException; the same holds for getLongValue.
		String stringValue = getNonEmptyValueInternal(fieldname);
		return (stringValue == null) ? null : Integer.valueOf(Integer.parseInt(stringValue));
	}

	
	/** 
	 * Get the inner text of the element with the given name, as a long integer.
	 * If no such element exists, return null.
	 * 
	 * @param fieldname element name
	 * @return long value
	 */
	public Long getLongValue(String fieldname) {
		String stringValue = getNonEmptyValueInternal(fieldname);
		return (stringValue == null) ? null : Long.valueOf(Long.parseLong(stringValue));
	}

	
	/** 
	 * Get the inner text of the element with the given name, as a float.
	 * If no such element exists, return null.
	 * 
	 * @param fieldname element name
	 * @return float value
	 */
	public Float getFloatValue(String fieldname) {
		String stringValue = getNonEmptyValueInternal(fieldname);
		return (stringValue == null) ? null : Float.valueOf(Float.parseFloat(stringValue));
	}

	
	/** 
	 * Get the inner text of the element with the given name, as a double.
	 * If no such element exists, return null.
	 * 
	 * @param fieldname element name
	 * @return double value
	 */
	public Double getDoubleValue(String fieldname) {
		String stringValue = getNonEmptyValueInternal(fieldname);
		return (stringValue == null) ? null : Double.valueOf(Double.parseDouble(stringValue));
	}

	
	/** 
	 * Get the inner text of the element with the given name, as a boolean.
	 * If no such element exists, return null.
	 * 
	 * @param fieldname element name
	 * @return boolean value
	 */
	public Boolean getBooleanValue(String fieldname) {
		String stringValue = getNonEmptyValueInternal(fieldname);
		// Any text other than "true", in any case, gives false rather than null.
		return (stringValue == null) ? null : Boolean.valueOf(Boolean.parseBoolean(stringValue));
	}

	
	/** 
	 * Get the inner text of the element with the given name, as a date.
	 * If no such element exists, return null.
	 * 
	 * @param fieldname element name
	 * @return parsed date, or null if no such element exists
	 * @throws ParseException if the text could not be parsed into a date.
	 */
	public Date getDateValue(String fieldname) throws ParseException {
		String text = getStringValue(fieldname);
		if (text == null)
			return null;
		// An empty element reaches parse and throws ParseException rather than returning null.
		return dateFormat.parse(text);
	}

	
	/** 
	 * Get all the inner text of the sub-elements with the given name, as strings.
	 * If no such elements exist, return empty list.
	 * 
	 * @param fieldname element name
	 * @return list of strings (never null)
	 */
	public List<String> getStringValues(String fieldname) {
		List<Element> elements = getElements(fieldname);
		List<String> result = new ArrayList<String>();
		for (Element element : elements) {
			result.add(element.getText());
		}
		return result;
	}

	
	/** 
	 * Get all the inner text of the sub-elements with the given prototype name, as one CSV String. 
	 * If no such element exists, return null.
	 * 
	 * @param elementName element name
	 * @return comma-separated values, or null if there are none
	 */
	public String getCsvStringValues(String elementName) {
		StringBuffer result = new StringBuffer();
		// The list lives in a container named with an extra "s":
		// <tags><tag>a</tag><tag>b</tag></tags> read with "tag" gives "a,b". Returns null when the
		// container is missing or holds no entries.
		Element listNode = getElement(elementName + "s");
		if (listNode == null)
			return null;
		for (Iterator<String> iter = new XmlValueHelper(listNode, dateFormat).getStringValues(elementName).iterator(); iter.hasNext(); ) {
			result.append(iter.next() + ",");
		}
		if (result.length() == 0)
			return null;
		// Drops the trailing comma.
		return result.substring(0, result.length() - 1);
	}

	/** 
	 * Get the inner XML of the element with the given name, as a string.
	 * E.g. for <xml><foo>hello</foo></xml>, if called on "foo", then return "hello".
	 * If no such element exists, return null.
	 * 
	 * @param fieldname element name
	 * @return XML text
	 */
	public String getXmlStringValue(String fieldname) {
		// Cuts "<name>" and "</name>" by length, so the element must carry no attributes or
		// namespace declarations. For "foo", "<foo>hello</foo>" has 16 chars and substring(5, 10)
		// is "hello", while "<foo/>" is shorter than 11 and gives "".
		Element element = getElement(fieldname);
		if (element == null)
			return null;
		String xml = element.asXML();
		if (xml.length() < fieldname.length() * 2 + 5)
			return "";
		return xml.substring(fieldname.length() + 2, xml.length() - (fieldname.length() + 3));
	}

	public Element getElement(String fieldName) {
		// Returns only the first direct child of that name, or null.
		return parent.element(fieldName);
	}
	
	public List<Element> getElements(String fieldName) {
		return parent.elements(fieldName);
	}	
	
	/** 
	 * Add an element with the given name and text to this helper's parent.
	 * If text is null, don't add anything
	 * 
	 * @param elementName
	 * @param text
	 */
	public void add(String elementName, String text) {
		if (text == null)
			return;
		add(parent, elementName, text);
	}

	/** 
	 * Add an element with the given name and XML body (as text) to this helper's parent.
	 * If xml is null, add an empty element.
	 * 
	 * @param elementName
	 * @param xml
	 */
	public void addXmlIfNull(String elementName, String xml) {
		if (xml == null) {
			add(parent, elementName, "");
		}
		else {
			addXml(parent, elementName, xml);
		}
	}

	/** 
	 * Add an element with the given name and text to this helper's parent.
	 * If text is null, add an empty element.
	 * 
	 * @param elementName
	 * @param text
	 */
	public void addIfNull(String elementName, String text) {
		add(parent, elementName, (text == null) ? "" : text);
	}

	public void add(String elementName, Date date) {
		if (date == null)
			return;
		add(parent, elementName, dateFormat.format(date));
	}

	
	public void add(Element element, String elementName, String text) {
		if (text == null)
			return;
		element.addElement(elementName).setText(text);
	}

	/**
	 * Add an element with the text of an XML fragment.
	 */
	public void addXml(String elementName, String xml) {
		addXml(parent, elementName, xml);
	}

	public void addXml(Element element, String elementName, String xml) {
		// The fragment is wrapped in the element before parsing, so several top-level elements or
		// bare text are accepted. External entities and DTD loading are turned off.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + 
				elementName + ">");
		sb.append(xml);
		sb.append("</" + elementName + ">");
		try {
			SAXReader saxReader = new SAXReader();
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document xmlDoc = saxReader.read(new StringReader(sb.toString()));
			element.add(xmlDoc.getRootElement());
		}
		catch (Throwable t) {
			// Any failure, including an unsupported parser feature, falls back to adding the
			// fragment as plain text, which is escaped on output.
			LOGGER.warn("Invalid XML: " + xml, t);
			// It wasn't valid XML after all! Add it as text.
			add(element, elementName, xml);
		}
	}

	/**
	 * Nothing is added, not even the container, for null or blank input. "a, b" gives two entries,
	 * "a" and "b"; "a,,b" gives an empty entry in the middle, while split drops trailing empties.
	 */
	public void addCsvList(String elementName, String csvText) {
		if (csvText == null || csvText.trim().length() == 0)
			return;
		Element listNode = parent.addElement(elementName + "s");
		String[] values = csvText.split(",");
		for (String value : values) {
			add(listNode, elementName, value.trim());
		}
	}
	
	public void add(String elementName, Integer intValue) {
		if (intValue == null)
			return;
		add(elementName, intValue.toString());
	}
	
	public void add(String elementName, Boolean booleanValue) {
		if (booleanValue == null)
			return;
		add(elementName, booleanValue.toString());
	}

	public void add(String elementName, Float floatValue) {
		if (floatValue == null)
			return;
		add(elementName, floatValue.toString());
	}

	private String getNonEmptyValueInternal(String fieldname) {
		String stringValue = getValueInternal(fieldname);
		return (stringValue == null || stringValue.length() == 0) ? null : stringValue;
	}	

	private String getValueInternal(String fieldname) {
		Element fieldElement = getElement(fieldname);
		return (fieldElement == null) ? null : fieldElement.getText();
	}

	
}
