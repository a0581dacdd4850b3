/*
 * Tests how UserGroupMemberManager sets a user's groups of one org to a list of group names.
 * Groups are created per org through UserGroupDao, users through an anonymous AbstractDao
 * subclass, and memberships are read back with getGroupIdsOfUser. The tests check three things:
 * memberships in other orgs survive; one unknown name fails the whole request with 404 and changes
 * nothing; and a user outside the request's org is not found.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/** User group membership: the user's groups of an org are set to the named ones. */
class UserGroupMemberTest {

    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    /**
     * Stores a bare UserId of the org through an anonymous AbstractDao whose create supplies an
     * empty UserId; insert sets the id that is returned here.
     */
    private static Long newUser(Long orgId, Connection con) throws Exception {
        UserId user = new UserId();
        user.setOrgId(orgId);
        new AbstractDao<UserId>(null, null) {
            @Override
            protected UserId create() {
                return new UserId();
            }
        }.insert(user, con);
        return user.getId();
    }

    /**
     * Builds the request for one user and the given group names; the org stays unset unless a test
     * sets it.
     */
    private static UpdateUserRolesRequest request(Long userId, String... groups) {
        UpdateUserRolesRequest request = new UpdateUserRolesRequest();
        request.setUserId(userId);
        request.setUserGroupNames(groups);
        return request;
    }

    @Test
    void updateSetsTheGroupsOfTheOrgAndKeepsThoseOfOtherOrgs() throws Exception {
        try (Connection con = db.connect()) {
            UserGroupDao groups = new UserGroupDao(null, null);
            UserGroupMemberManager members = new UserGroupMemberManager(null, null);
            // Two groups in org 1 plus a group also named A in org 2, so the name alone does not
            // tell the orgs apart.
            Long a = groups.createGroup("A", 1L, con).getId();
            Long b = groups.createGroup("B", 1L, con).getId();
            Long other = groups.createGroup("A", 2L, con).getId();
            Long user = newUser(1L, con);
            // The user starts as a member of org 1's A and of org 2's A.
            for (Long group : new Long[] { a, other }) {
                UserRole role = new UserRole();
                role.setUserGroupId(group);
                role.setUserIdId(user);
                members.addMember(role, con);
            }

            // Status 0 is expected, with org 1's A replaced by B and org 2's A kept, which gives
            // {b, other}.
            UpdateUserRolesResponse response = members.updateRoles(con, request(user, "B"));

            assertEquals(0, response.getStatusCode());
            assertEquals(Set.of(b, other), groups.getGroupIdsOfUser(user, con));
        }
    }

    @Test
    void unknownGroupFailsWithoutChange() throws Exception {
        try (Connection con = db.connect()) {
            UserGroupDao groups = new UserGroupDao(null, null);
            UserGroupMemberManager members = new UserGroupMemberManager(null, null);
            Long admins = groups.createGroup("SysAdmin", 3L, con).getId();
            Long user = newUser(3L, con);
            // This overload takes only the user id. The final assertion expects the user in
            // SysAdmin alone, so the failing update must leave this membership as it was.
            members.addMember(user, con);

            // "Missing" does not exist in org 3, so the request fails with 404 even though
            // SysAdmin exists.
            UpdateUserRolesResponse response = members.updateUserRoles(con, request(user, "SysAdmin", "Missing"));

            assertEquals(404, response.getStatusCode());
            assertEquals(Set.of(admins), groups.getGroupIdsOfUser(user, con));
        }
    }

    @Test
    void userOfAnotherOrgIsNotFound() throws Exception {
        try (Connection con = db.connect()) {
            UserGroupDao groups = new UserGroupDao(null, null);
            groups.createGroup("B", 5L, con);
            Long user = newUser(4L, con);
            UpdateUserRolesRequest request = request(user, "B");
            // The user belongs to org 4 while the request names org 5, where group B exists. The
            // result must be 404, and the user stays without groups.
            request.setOrgId(5L);

            assertEquals(404, new UserGroupMemberManager(null, null).updateUserRoles(con, request).getStatusCode());
            assertEquals(Set.of(), groups.getGroupIdsOfUser(user, con));
        }
    }
}
