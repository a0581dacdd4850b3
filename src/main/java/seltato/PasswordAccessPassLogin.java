/*
 * Permission item for login with password plus AccessPass, offered when the license enables that
 * login and scoped to one fixed org.
 */
package seltato;

import java.util.Collections;
import java.util.List;

public class PasswordAccessPassLogin extends AbstractPermissionItem {

  public PasswordAccessPassLogin() {
    super("Login with Password and AccessPass", "50012708", "50012709");
  }

  @Override
  protected boolean isAvailable(final RequestContext requestContext_) {
    return requestContext_.getLicense().isPasswordAccessPassLoginEnabled();
  }

  @Override
  protected List<Long> getOrgIds(final RequestContext requestContext_) {
    // Always a one-element list holding org ID 3, whatever the request context.
    return Collections.singletonList(3L);
  }

}
