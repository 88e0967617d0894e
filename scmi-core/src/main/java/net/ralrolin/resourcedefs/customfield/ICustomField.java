package net.ralrolin.resourcedefs.customfield;

import org.apache.hadoop.io.Writable;
import org.dom4j.Element;

/**
 * A named value attached to a file, change set, project or issue. It is written into the
 * <code>customFields</code> of a response and saved with the state as a Hadoop writable.
 */
public interface ICustomField extends Writable {

    /**
     * Implementations also need a no-argument constructor, because lists of fields are read back
     * by class name.
     */
    String getName();

    void setName(String name);

    /**
     * @param indent the indentation of the element in the document it is written to
     * @return the field as an XML element
     */
    Element createElement(String indent);
}
