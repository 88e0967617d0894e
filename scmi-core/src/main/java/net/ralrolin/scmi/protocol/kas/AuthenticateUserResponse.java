package net.ralrolin.scmi.protocol.kas;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import net.ralrolin.scmi.protocol.VersionedObject;

/**
 * <p>Java class for authenticate-user-response complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="authenticate-user-response">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice>
 *         &lt;element name="access-granted" type="{}access-granted-type"/>
 *         &lt;element name="access-denied" type="{}access-denied-type"/>
 *       &lt;/choice>
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}int" fixed="0" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XStreamAlias("authenticateUser-response")
public class AuthenticateUserResponse extends VersionedObject {
    /**
     * The schema makes accessGranted and accessDenied a choice, so exactly one should be set, but
     * nothing here enforces that. Both can be null or both non-null, so readers should check which
     * is present.
     */
    private AccessGrantedType accessGranted;
    private AccessDeniedType accessDenied;

    /**
     * Gets the value of the accessGranted property.
     * 
     * @return
     *     possible object is
     *     {@link AccessGrantedType }
     *     
     */
    public AccessGrantedType getAccessGranted() {
        return accessGranted;
    }

    /**
     * Sets the value of the accessGranted property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccessGrantedType }
     *     
     */
    public void setAccessGranted(AccessGrantedType value) {
        // Does not clear accessDenied; when switching the outcome, set the other field to null as
        // well.
        this.accessGranted = value;
    }

    /**
     * Gets the value of the accessDenied property.
     * 
     * @return
     *     possible object is
     *     {@link AccessDeniedType }
     *     
     */
    public AccessDeniedType getAccessDenied() {
        return accessDenied;
    }

    /**
     * Sets the value of the accessDenied property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccessDeniedType }
     *     
     */
    public void setAccessDenied(AccessDeniedType value) {
        this.accessDenied = value;
    }

}
