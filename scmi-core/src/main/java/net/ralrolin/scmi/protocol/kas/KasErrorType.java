package net.ralrolin.scmi.protocol.kas;

/**
 * <p>Java class for error-type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="error-type">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="internalError"/>
 *     &lt;enumeration value="protocolVersionError"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
public enum KasErrorType {

    /**
     * Each literal must match the schema enumeration exactly, because fromValue looks it up by
     * this string. Constant names can change, but the literals cannot.
     */
    INTERNAL_ERROR("internalError"),
    PROTOCOL_VERSION_ERROR("protocolVersionError");
    private final String value;

    KasErrorType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive. An unknown or null value throws
     * IllegalArgumentException.
     */
    public static KasErrorType fromValue(String v) {
        for (KasErrorType c: KasErrorType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
