/*
 * Defines the AccessPass login permission item: access follows the session's AccessPass setting,
 * and getGroupIds returns a one-element list holding group 1 for every request context.
 */
package seltato;

import java.util.Collections;
import java.util.List;

public class AccessPassLoginPermission extends AbstractPermissionItem {
    public AccessPassLoginPermission() {
        super("Login with AccessPass",
                "50012565",
                "50012566");
    }

    @Override
    protected boolean checkAccess(RequestContext context) {
      return context.getSettings().isAccessPassEnabled();
    }

    @Override
    protected List<Long> getGroupIds(RequestContext context) {
      return Collections.singletonList(1L);
    }
}
