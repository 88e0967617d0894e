/*
 * Holds one ACL group name, which the attached converter writes to and reads from XStream XML as
 * the element's own text instead of a nested name field.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

@XStreamAlias("aclGroup")
@XStreamConverter(AclGroupConverter.class)
public class AclGroup {
    private String name;

    public AclGroup(String aclGroup) {
        name = aclGroup;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
