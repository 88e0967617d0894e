package net.ralrolin.authentication;

/**
 * The roles a user may have; the names are those of the KAS protocol's user roles.
 */
public enum UserRole {

    TEST(1, "test"),
    NORMAL(2, "normal"),
    ADMIN(3, "admin"),
    ANONYMOUS(4, "anonymous");

    private final int _id;
    private final String _name;

    UserRole(int id, String name) {
        _id = id;
        _name = name;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * Searches the four constants in order. An id with no matching constant throws
     * IllegalArgumentException rather than returning null, so callers need no null check.
     */
    public static UserRole lookupById(int id) {
        for (UserRole role : values()) {
            if (role._id == id) {
                return role;
            }
        }
        throw new IllegalArgumentException("Unknown user role id: " + id);
    }
}
