package seltato;

import java.sql.Connection;

import welroren.user.bo.IdProfile;

/**
 * Finds the identity profile of a user by user name or by e-mail address, within the org of the
 * request.
 */
public interface UrlProvider {

    IdProfile getIdProfile(String userName, boolean forceDbValues, RequestContext reqContext, Connection connection) throws ServiceException, RestException;

    IdProfile getIdProfileByEmail(String emailAddress, boolean checkAuthorization, RequestContext requestContext, Connection connection) throws ServiceException, RestException;
}
