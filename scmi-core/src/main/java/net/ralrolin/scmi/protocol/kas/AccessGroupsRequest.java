package net.ralrolin.scmi.protocol.kas;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import net.ralrolin.scmi.protocol.VersionedObject;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}int" fixed="0" />
 *       &lt;attribute name="params" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XStreamAlias("accessGroups-request")
public class AccessGroupsRequest extends VersionedObject {

    /**
     * Holds the schema's required params attribute; nothing here checks it, so a request made with
     * the no-argument constructor keeps params null until setParams is called.
     */
    private String params;

    /**
     * Sets no fields; version is left as VersionedObject leaves it, though the schema fixes it at
     * 0.
     */
    public AccessGroupsRequest() {
    }

    /**
     * Gets the value of the params property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getParams() {
        return params;
    }

    /**
     * Sets the value of the params property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setParams(String value) {
        this.params = value;
    }

}
