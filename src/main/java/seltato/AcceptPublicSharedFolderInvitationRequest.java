/*
 * Names a remote call by its fully qualified method string and, when the call fails, supplies a
 * matching response that carries the error code and text.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class AcceptPublicSharedFolderInvitationRequest extends SecPKIRequest
{
    private static final long   serialVersionUID = 100003L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.mobile.PortalSecAppServer.acceptPublicSharedFolderInvitation";
    }

    @Override
    public SecPKIResponse getErrorResponse(int ai,String aerror)
    {
        return new AcceptPublicSharedFolderInvitationResponse(ai,aerror);
    }
}
