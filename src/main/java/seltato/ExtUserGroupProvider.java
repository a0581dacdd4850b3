package seltato;

/**
 * The directory service (LDAP directory or Azure tenant) that provides an external user group.
 */
public interface ExtUserGroupProvider {

    String getName();
}
