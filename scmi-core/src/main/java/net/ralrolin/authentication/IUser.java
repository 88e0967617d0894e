package net.ralrolin.authentication;

import java.util.Set;

/**
 * A user as a sign-in service knows it.
 */
public interface IUser {

    /**
     * @return the user's e-mail address; it may lack the domain
     */
    String getEmail();

    /**
     * @return the ids of the user's roles, see {@link UserRole#lookupById(int)}
     */
    Set<Integer> getRoles();

    /**
     * Being a Set, each access group name appears at most once.
     */
    Set<String> getAccessGroups();
}
