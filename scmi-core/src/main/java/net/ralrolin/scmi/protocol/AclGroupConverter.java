/*
 * Converts AclGroup to and from XML by writing the group name as the element's text and building a
 * new AclGroup from that text when reading.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class AclGroupConverter implements Converter {

    @SuppressWarnings("unchecked")
    public boolean canConvert(Class type) {
        // The class must match exactly, so any subclass of AclGroup is not handled by this
        // converter.
        return AclGroup.class == type;
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.setValue(((AclGroup)source).getName());
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

        // Whatever text the element holds becomes the name, without any trimming or validation.
        return new AclGroup(reader.getValue());
    }

}
