/*
 * Text field that also carries a URL, which may be null. createElement reuses the parent's
 * element, renames it customUrlField and adds a url attribute only when a URL is set.
 * Serialization writes the parent's name and text and then the URL as a string, or null.
 */
package net.ralrolin.resourcedefs.customfield;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import org.apache.hadoop.io.WritableUtils;
import org.dom4j.Element;

/**
 * A text with the URL it links to (the URL may be null).
 */
public class CustomUrlField extends CustomTextField {

    private URL _url;

    public CustomUrlField() {
    }

    public CustomUrlField(String name, URL url, String text) {
        super(name, text);
        _url = url;
    }

    @Override
    public Element createElement(String indent) {
        Element element = super.createElement(indent);
        // Renaming the parent's element keeps the name attribute and the null handling of the text
        // in one place.
        element.setName("customUrlField");
        if (_url != null) {
            element.addAttribute("url", _url.toString());
        }
        return element;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);
        WritableUtils.writeString(out, _url == null ? null : _url.toString());
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        super.readFields(in);
        String url = WritableUtils.readString(in);
        // A stored string that is not a valid URL makes the URL constructor throw
        // MalformedURLException, which is an IOException.
        _url = url == null ? null : new URL(url);
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals has already checked the exact class, so the cast holds. The URLs are
        // compared as strings, so two null URLs are equal and URL.equals is not called.
        return super.equals(obj) && Objects.equals(String.valueOf(_url), String.valueOf(((CustomUrlField) obj)._url));
    }

    @Override
    public int hashCode() {
        // The hash leaves out the URL; equal fields still hash alike because they have equal names
        // and texts.
        return super.hashCode();
    }
}
