package seltato;

import java.sql.Connection;

/**
 * Maps a user ID to that user's SecSignID, with the lookup run on the given connection.
 */
public interface SecSignIdLookup
{
    /**
     *
     * @param userID       to find the secsignID for
     * @param requestContext of the call
     * @param con          connection to do the lookup on
     * @return the appropriate user's SecSignID
     * @throws ServiceException in case of errors
     */
    String findById( Long userID, RequestContext requestContext, Connection con ) throws ServiceException;
}
