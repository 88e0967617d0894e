package net.ralrolin.scmi.protocol.kas;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import net.ralrolin.scmi.protocol.VersionedObject;

/**
 * <p>Java class for error-type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="error-type">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="error-log" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}int" fixed="0" />
 *       &lt;attribute name="error-type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XStreamAlias("error-response")
public class KasErrorResponse extends VersionedObject {
	/**
	 * The schema marks error-type as a required attribute; this field can still be null after the
	 * no-argument constructor.
	 */
	private KasErrorType errorType;
	private String description;
	/**
	 * Holds the schema's error-log element, kept separate from the human-readable description.
	 */
	private String errorLog;

	/**
	 * Leaves errorType, description and errorLog null and does not set version.
	 */
	public KasErrorResponse() {
	}

	public KasErrorResponse(int version, KasErrorType errorType, String description, String errorLog) {
		// Version goes through the inherited setter, so any handling VersionedObject applies to it
		// also applies here.
		setVersion(version);
		this.errorType = errorType;
		this.description = description;
		this.errorLog = errorLog;
	}

	/**
	 * Gets the value of the errorType property.
	 * 
	 * @return possible object is {@link KasErrorType }
	 * 
	 */
	public KasErrorType getErrorType() {
		return errorType;
	}

	/**
	 * Sets the value of the errorType property.
	 * 
	 * @param value
	 *            allowed object is {@link KasErrorType }
	 * 
	 */
	public void setErrorType(KasErrorType value) {
		this.errorType = value;
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the errorLog property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getErrorLog() {
		return errorLog;
	}

	/**
	 * Sets the value of the errorLog property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setErrorLog(String value) {
		this.errorLog = value;
	}

}
