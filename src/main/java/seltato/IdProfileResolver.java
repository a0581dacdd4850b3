package seltato;

import java.sql.Connection;

import welroren.user.bo.IdProfile;

/**
 * Finds the profile of a user named by a value, for checking values of the user data type.
 */
public interface IdProfileResolver {

  /** The profile of the user with the given ID, or null. */
  IdProfile getIdProfile(String userId, boolean includeInactive, RequestContext context, Connection connection) throws Exception;

  /** The profile of the user with the given e-mail address, or null. */
  IdProfile getIdProfileByEmail(String email, boolean includeInactive, RequestContext context, Connection connection) throws Exception;
}
