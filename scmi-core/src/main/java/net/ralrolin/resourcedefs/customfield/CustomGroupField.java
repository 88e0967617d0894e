/*
 * Custom field that is a named list of other fields, any of which may be groups themselves.
 * createElement nests each member's element inside a customGroupField element. write and
 * readFields go through the two static list helpers, which prefix each member with its class name
 * so that readCustomFieldList can recreate it by reflection before calling its readFields. A
 * member class therefore needs a constructor without arguments. Equality compares the name and the
 * members in order.
 */
package net.ralrolin.resourcedefs.customfield;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.hadoop.io.WritableUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A named group of custom fields, which may hold groups in turn.
 */
public class CustomGroupField implements ICustomField, ICustomFieldHolder {

    private String _name;
    /**
     * Final, and handed out as is by getCustomFields(), so a caller that changes the returned list
     * changes the group.
     */
    private final List<ICustomField> _customFields = new ArrayList<ICustomField>();

    public CustomGroupField() {
    }

    public CustomGroupField(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public void addCustomField(ICustomField customField) {
        _customFields.add(customField);
    }

    /**
     * @return the live list of the fields in this group
     */
    public List<ICustomField> getCustomFields() {
        return _customFields;
    }

    /**
     * Builds a new list of the members whose name equals the given one, in order; Objects.equals
     * lets a null name match members without a name. The result is empty when nothing matches.
     */
    public List<ICustomField> getCustomFields(String name) {
        List<ICustomField> fields = new ArrayList<ICustomField>();
        for (ICustomField customField : _customFields) {
            if (Objects.equals(name, customField.getName())) {
                fields.add(customField);
            }
        }
        return fields;
    }

    public Element createElement(String indent) {
        Element element = DocumentHelper.createElement("customGroupField");
        element.addAttribute("name", getName());
        for (ICustomField customField : _customFields) {
            // Each nesting level adds four spaces of indent; a group inside a group passes its
            // members indent + "        ".
            element.add(customField.createElement(indent + "    "));
        }
        return element;
    }

    public void write(DataOutput out) throws IOException {
        WritableUtils.writeString(out, _name);
        writeCustomFieldList(out, _customFields);
    }

    public void readFields(DataInput in) throws IOException {
        _name = WritableUtils.readString(in);
        // Cleared first, so an instance that is read into again keeps none of its earlier members.
        _customFields.clear();
        _customFields.addAll(readCustomFieldList(in));
    }

    /**
     * Writes each field's class name followed by the field, so that the list can be read back
     * with {@link #readCustomFieldList(DataInput)}.
     */
    public static void writeCustomFieldList(DataOutput out, List<ICustomField> customFields) throws IOException {
        // The count goes first so that the reader knows how many entries follow.
        out.writeInt(customFields.size());
        for (ICustomField customField : customFields) {
            // writeUTF limits a class name to 65535 encoded bytes.
            out.writeUTF(customField.getClass().getName());
            customField.write(out);
        }
    }

    /**
     * Reads a list written by writeCustomFieldList, in the same order: count, then for each entry
     * a class name and that field's own data. Any failure to create the field, including a class
     * that is not an ICustomField, is rethrown as an IOException naming the class.
     */
    public static List<ICustomField> readCustomFieldList(DataInput in) throws IOException {
        int size = in.readInt();
        // A negative count from the stream makes this ArrayList constructor throw
        // IllegalArgumentException.
        List<ICustomField> customFields = new ArrayList<ICustomField>(size);
        for (int i = 0; i < size; i++) {
            String className = in.readUTF();
            ICustomField customField;
            try {
                customField = (ICustomField) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IOException("Cannot create custom field " + className, e);
            }
            customField.readFields(in);
            customFields.add(customField);
        }
        return customFields;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass())
            return false;
        CustomGroupField other = (CustomGroupField) obj;
        // List equality depends on order, so the same members in another order are not equal.
        return Objects.equals(_name, other._name) && _customFields.equals(other._customFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_name, _customFields);
    }
}
