package net.ralrolin.scmi.protocol.kas;

/**
 * <p>Java class for user-role.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="user-role">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="test"/>
 *     &lt;enumeration value="normal"/>
 *     &lt;enumeration value="admin"/>
 *     &lt;enumeration value="anonymous"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
public enum KasUserRole {

    /**
     * The literals are the schema's user-role strings, and fromValue matches them exactly, so
     * changing one breaks parsing of that role.
     */
    TEST("test"),
    NORMAL("normal"),
    ADMIN("admin"),
    ANONYMOUS("anonymous");
    private final String value;

    KasUserRole(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is case-sensitive. Null or any value outside the four literals throws
     * IllegalArgumentException instead of returning a default.
     */
    public static KasUserRole fromValue(String v) {
        for (KasUserRole c: KasUserRole.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
