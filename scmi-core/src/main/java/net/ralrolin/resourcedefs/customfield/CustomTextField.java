/*
 * Custom field holding a name and a text. createElement writes the text as a customTextField
 * element, or an empty element when the text is null. write and readFields store the name and then
 * the text as two Hadoop strings, and the two methods must keep that order. CustomUrlField extends
 * it, appends a URL after these two strings and renames the element.
 */
package net.ralrolin.resourcedefs.customfield;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

import org.apache.hadoop.io.WritableUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CustomTextField implements ICustomField {

    private String _name;
    private String _text;

    public CustomTextField() {
    }

    public CustomTextField(String name, String text) {
        _name = name;
        _text = text;
    }

    /**
     * @param label a display label; it is not part of the field as the SCMI protocol writes it
     */
    public CustomTextField(String name, String label, String text) {
        // The label is not stored, so a field built this way equals one built with the same name
        // and text alone.
        this(name, text);
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    public Element createElement(String indent) {
        Element element = DocumentHelper.createElement("customTextField");
        element.addAttribute("name", getName());
        // A null text and an empty text both give an empty element.
        element.setText(getText() == null ? "" : getText());
        return element;
    }

    public void write(DataOutput out) throws IOException {
        WritableUtils.writeString(out, _name);
        // WritableUtils.writeString accepts null, and readString returns it as null, so a null
        // name or text survives a round trip.
        WritableUtils.writeString(out, _text);
    }

    public void readFields(DataInput in) throws IOException {
        _name = WritableUtils.readString(in);
        _text = WritableUtils.readString(in);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares exact classes, so a CustomTextField never equals a CustomUrlField, even with
        // the same name and text.
        if (obj == null || getClass() != obj.getClass())
            return false;
        CustomTextField other = (CustomTextField) obj;
        return Objects.equals(_name, other._name) && Objects.equals(_text, other._text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_name, _text);
    }
}
