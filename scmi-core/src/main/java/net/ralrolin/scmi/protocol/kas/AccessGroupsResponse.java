/*
 * XStream mapping of an accessGroups-response element: a version attribute from VersionedObject
 * and a set of group names. The set is stored and returned as given, and is null until set.
 */
package net.ralrolin.scmi.protocol.kas;

import java.util.Set;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import net.ralrolin.scmi.protocol.VersionedObject;

@XStreamAlias("accessGroups-response")
public class AccessGroupsResponse extends VersionedObject {

    private Set<String> accessGroups;

    public Set<String> getAccessGroups() {
        return accessGroups;
    }

    public void setAccessGroups(Set<String> value) {
        this.accessGroups = value;
    }

}
