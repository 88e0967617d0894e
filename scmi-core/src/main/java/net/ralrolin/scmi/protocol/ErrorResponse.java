/*
 * XStream error-response message that pairs an ErrorType with a free-text description. The
 * ErrorType is written as its camel-case value through ErrorTypeConverter.
 */
package net.ralrolin.scmi.protocol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("error-response")
public class ErrorResponse extends VersionedObject {

    protected ErrorType errorType;
    protected String description;

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType value) {
        this.errorType = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

}
