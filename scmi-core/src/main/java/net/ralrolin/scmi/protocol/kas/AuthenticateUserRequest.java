package net.ralrolin.scmi.protocol.kas;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import net.ralrolin.scmi.protocol.VersionedObject;

/**
 * <p>Java class for authenticate-user-request complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="authenticate-user-request">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}credentials"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}int" fixed="0" />
 *       &lt;attribute name="params" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XStreamAlias("authenticateUser-request")
public class AuthenticateUserRequest extends VersionedObject {

	private String params;
	/**
	 * The schema requires a credentials element, but neither constructor nor setter rejects null.
	 */
	private Credentials credentials;

	/**
	 * Leaves both params and credentials null for the serializer or the setters to fill.
	 */
	public AuthenticateUserRequest() {
	}

	/**
	 * Stores both arguments as given, null included, and does not touch version; call setVersion
	 * separately if a specific value is needed.
	 */
	public AuthenticateUserRequest(Credentials credentials, String params) {
		this.credentials = credentials;
		this.params = params;
	}

	/**
	 * Gets the value of the params property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getParams() {
		return params;
	}

	/**
	 * Sets the value of the params property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setParams(String value) {
		this.params = value;
	}

	/**
	 * Gets the value of the credentials property.
	 * 
	 * @return possible object is {@link Credentials }
	 * 
	 */
	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Sets the value of the credentials property.
	 * 
	 * @param value
	 *            allowed object is {@link Credentials }
	 * 
	 */
	public void setCredentials(Credentials value) {
		this.credentials = value;
	}

}
