/*
 * Permission item covering REST methods for listing, creating, deleting and updating user groups,
 * passed to the superclass as varargs after a name and two serials.
 */
package seltato;

public class UserGroupAdminItem extends AbstractPermissionItem {

    public UserGroupAdminItem() {
        super("UserGroupAdmin", "50012561", "50012562",
            "welroren.secsignid.rest.v1.UserGroup.getGroupList",
            "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
            "welroren.secsignid.rest.v1.UserGroup.createUserGroup",
            "welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses",
            "welroren.secsignid.rest.v1.UserGroup.updateIpRanges",
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems",
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers");
    }

    @Override
    protected boolean isEnabled(final RequestContext requestContext) {
        // This returns false regardless of the request context, so the item is disabled in every
        // case despite its permission list.
        return false;
    }
}
