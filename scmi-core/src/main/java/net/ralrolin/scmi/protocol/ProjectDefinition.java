/*
 * Describes a project: its identity, descriptive text and links, priority, update schedule, ACL
 * groups, connections, custom fields and an optional event action. It supports deep cloning and
 * Hadoop Writable serialization. write and readFields share one fixed order: version, uri, name,
 * seven optional strings, boost and cycle names, counted ACL groups and connections, the custom
 * field list, then a flagged action. A round trip normalizes some values rather than reproducing
 * them: null and empty optional strings both come back as null, and a null boost or cycle comes
 * back as NORMAL or ONCE.
 */
package net.ralrolin.scmi.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ralrolin.resourcedefs.customfield.CustomGroupField;
import net.ralrolin.resourcedefs.customfield.ICustomField;
import net.ralrolin.resourcedefs.customfield.ICustomFieldHolder;
import net.ralrolin.scmi.util.HadoopUtil;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ProjectDefinition implements ICustomFieldHolder, Cloneable, Writable {
    /**
     * Written first by write, and readFields rejects any higher value; readFields has no branches
     * for lower values, so every accepted version is parsed with the current layout.
     */
    static final int WRITABLE_VERSION = 2;

    private String uri;
    private String name;
    private EventType action;
    private String fullDescription;
    private String homePageUrl;
    private String documentationUrl;
    private String knowledgebaseUrl;
    private String bugDatabaseUrl;
    private String owner;
    private String license;
    private Boost boost;
    private UpdateCycle updateCycle;
    /**
     * The getters return these lists directly, so callers add to them in place; readFields clears
     * and refills these same instances.
     */
    private List<AclGroup> aclGroups = new ArrayList<AclGroup>();
    private List<Connection> connections = new ArrayList<Connection>();
    /**
     * readFields and clone replace this holder with a fresh one instead of clearing it.
     */
    private CustomGroupField customFields = new CustomGroupField();

    public ProjectDefinition() {

    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventType getAction() {
        return action;
    }

    public void setAction(EventType action) {
        this.action = action;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getHomePageUrl() {
        return homePageUrl;
    }

    public void setHomePageUrl(String homePageUrl) {
        this.homePageUrl = homePageUrl;
    }

    public String getDocumentationUrl() {
        return documentationUrl;
    }

    public void setDocumentationUrl(String documentationUrl) {
        this.documentationUrl = documentationUrl;
    }

    public String getKnowledgebaseUrl() {
        return knowledgebaseUrl;
    }

    public void setKnowledgebaseUrl(String knowledgebaseUrl) {
        this.knowledgebaseUrl = knowledgebaseUrl;
    }

    public String getBugDatabaseUrl() {
        return bugDatabaseUrl;
    }

    public void setBugDatabaseUrl(String bugDatabaseUrl) {
        this.bugDatabaseUrl = bugDatabaseUrl;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public Boost getBoost() {
        return boost;
    }

    public void setBoost(Boost boost) {
        this.boost = boost;
    }

    public UpdateCycle getUpdateCycle() {
        return updateCycle;
    }

    public void setUpdateCycle(UpdateCycle updateCycle) {
        this.updateCycle = updateCycle;
    }

    /**
     * Returns the live list, not a copy, so changes made through it are seen by write and clone.
     */
    public List<AclGroup> getAclGroups() {
        return aclGroups;
    }

    public List<Connection> getConnections() {
        return connections;
    }

    public void addCustomField(ICustomField customField) {
        customFields.addCustomField(customField);
    }

    @Override
    public List<ICustomField> getCustomFields() {
        return customFields.getCustomFields();
    }

    @Override
    public ProjectDefinition clone() {
        try {
            // super.clone copies each field reference, so the three collections below must be
            // replaced or the copy would share them with this instance.
            ProjectDefinition clonedDefinition = (ProjectDefinition) super.clone();
            clonedDefinition.connections = new ArrayList<Connection>();
            // Only the list is new; it holds the same AclGroup objects, so calling setName on a
            // group changes it in both definitions.
            clonedDefinition.aclGroups = new ArrayList<AclGroup>(aclGroups);
            clonedDefinition.customFields = new CustomGroupField();

            // Each Connection is cloned, and because its fields are Strings the copies are fully
            // independent.
            for (Connection connection : getConnections()) {
                clonedDefinition.getConnections().add(connection.clone());
            }

            // WritableUtils.clone deep-copies each custom field by writing it and reading it back,
            // using the shared Hadoop configuration.
            for (ICustomField customField : customFields.getCustomFields()) {
                clonedDefinition.getCustomFields()
                        .add(WritableUtils.clone(customField, HadoopUtil.getInstance().getConfiguration()));
            }

            return clonedDefinition;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // A version above WRITABLE_VERSION is rejected before any further field is consumed.
        int version = in.readInt();
        if (version > WRITABLE_VERSION) {
            throw new IOException("unrecognized ProjectDefinition version: " + version);
        }

        uri = Text.readString(in);
        name = Text.readString(in);
        // Each optional string reads an empty value back as null, undoing the null-to-empty step
        // in write.
        fullDescription = readOptionalString(in);
        homePageUrl = readOptionalString(in);
        documentationUrl = readOptionalString(in);
        knowledgebaseUrl = readOptionalString(in);
        bugDatabaseUrl = readOptionalString(in);
        owner = readOptionalString(in);
        license = readOptionalString(in);
        // Both enums are parsed with valueOf, so a name they do not know throws
        // IllegalArgumentException rather than IOException.
        boost = Boost.fromValue(Text.readString(in));
        updateCycle = UpdateCycle.fromValue(Text.readString(in));
        
        // The count is read before the list is cleared; a zero or negative count leaves the list
        // empty.
        int numGroups = in.readInt();
        aclGroups.clear();
        for (int i = 0; i < numGroups; i++) {
            aclGroups.add(new AclGroup(Text.readString(in)));
        }
        
        connections.clear();
        // Each nested Connection reads and checks its own version header, independently of this
        // one.
        int numConnections = in.readInt();
        for (int i = 0; i < numConnections; i++) {
            Connection connection = new Connection();
            connection.readFields(in);
            connections.add(connection);
        }
        
        // A fresh holder is filled from the stream, dropping any fields held before.
        customFields = new CustomGroupField();
        List<ICustomField> newCustomFields = CustomGroupField.readCustomFieldList(in);
        for (ICustomField customField : newCustomFields) {
            customFields.addCustomField(customField);
        }
        
        // The action is optional: a flag, then the enum name through readUTF; EventType.valueOf
        // throws for names it does not know.
        boolean actionAvailable = in.readBoolean();
        if (actionAvailable) {
            action = EventType.valueOf(in.readUTF());
        } else {
            action = null;
        }
    }

    /**
     * Returns null for an empty string and the text otherwise, so a value written as "" from null
     * is read back as null.
     */
    private String readOptionalString(DataInput in) throws IOException {
        String text = Text.readString(in);
        if (text.length() == 0) {
            text = null;
        }
        return text;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(WRITABLE_VERSION);

        // uri and name get no null substitute, unlike the optional strings that follow.
        Text.writeString(out, uri);
        Text.writeString(out, name);
        // Each optional string is sent as empty when null, so readFields can turn it back into
        // null.
        if (fullDescription == null) {
            Text.writeString(out, "");
        } else {
            Text.writeString(out, fullDescription);
        }
        
        if (homePageUrl == null) {
            Text.writeString(out, "");
        } else {
            Text.writeString(out, homePageUrl);
        }
        
        if (documentationUrl == null) {
            Text.writeString(out, "");
        } else {
            Text.writeString(out, documentationUrl);
        }
        
        if (knowledgebaseUrl == null) {
            Text.writeString(out, "");
        } else {
            Text.writeString(out, knowledgebaseUrl);
        }
        
        if (bugDatabaseUrl == null) {
            Text.writeString(out, "");
        } else {
            Text.writeString(out, bugDatabaseUrl);
        }
        
        if (owner == null) {
            Text.writeString(out, "");
        } else {
            Text.writeString(out, owner);
        }
        
        if (license == null) {
            Text.writeString(out, "");
        } else {
            Text.writeString(out, license);
        }
        
        // A null boost is sent as NORMAL and a null cycle as ONCE, so readFields always gets a
        // name it can parse and never returns null for these.
        if (boost == null) {
            Text.writeString(out, Boost.NORMAL.name());
        } else {
            Text.writeString(out, boost.value());
        }
        
        if (updateCycle == null) {
            Text.writeString(out, UpdateCycle.ONCE.name());
        } else {
            Text.writeString(out, updateCycle.value());
        }
        
        // Each list is preceded by its count so readFields knows how many items to read; these
        // blocks must stay in the same order as in readFields.
        out.writeInt(aclGroups.size());
        for (AclGroup aclGroup : aclGroups) {
            Text.writeString(out, aclGroup.getName());
        }
        
        out.writeInt(connections.size());
        for (Connection connection : connections) {
            connection.write(out);
        }

        // Custom fields use CustomGroupField's own list format, which readFields reads back with
        // readCustomFieldList.
        CustomGroupField.writeCustomFieldList(out, customFields.getCustomFields());
        // The action is written last as a flag plus its enum name, matching the final read in
        // readFields.
        out.writeBoolean(action != null);
        if (action != null) {
            out.writeUTF(action.name());
        }
    }

    /**
     * Passes the name filter to the custom field holder.
     */
    public List<ICustomField> getCustomFields(String name) {
        return customFields.getCustomFields(name);
    }

    @Override
    public String toString() {
        // Only uri and name are included.
        return "ProjectDefinition[" + "uri=" + uri + ", name=" + name + "]";
    }

}
