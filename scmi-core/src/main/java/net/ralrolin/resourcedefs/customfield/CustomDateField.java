/*
 * Custom field holding a name and a date that may be null. createElement writes it as a
 * customDateField element whose text is the date in UTC through ScmiUtil, or empty when there is
 * no date. write and readFields store the name as a Hadoop string followed by the time as a long,
 * so both methods must keep that order. A null date is written as Long.MIN_VALUE and read back as
 * null.
 */
package net.ralrolin.resourcedefs.customfield;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.hadoop.io.WritableUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A date, written in UTC like the dates of change sets.
 */
public class CustomDateField implements ICustomField {

    private String _name;
    private Date _date;

    /**
     * readCustomFieldList creates fields through the no-argument constructor and then fills them
     * with readFields.
     */
    public CustomDateField() {
    }

    public CustomDateField(String name, Date date) {
        _name = name;
        _date = date;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Date getDate() {
        return _date;
    }

    public void setDate(Date date) {
        _date = date;
    }

    public Element createElement(String indent) {
        Element element = DocumentHelper.createElement("customDateField");
        element.addAttribute("name", getName());
        element.setText(getDate() == null ? "" : ScmiUtil.formatUtc(getDate()));
        return element;
    }

    public void write(DataOutput out) throws IOException {
        WritableUtils.writeString(out, _name);
        out.writeLong(_date == null ? Long.MIN_VALUE : _date.getTime());
    }

    public void readFields(DataInput in) throws IOException {
        _name = WritableUtils.readString(in);
        long time = in.readLong();
        _date = time == Long.MIN_VALUE ? null : new Date(time);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares exact classes, so a subclass instance never equals a CustomDateField.
        if (obj == null || getClass() != obj.getClass())
            return false;
        CustomDateField other = (CustomDateField) obj;
        return Objects.equals(_name, other._name) && Objects.equals(_date, other._date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_name, _date);
    }
}
