/*
 * Response to the public shared folder acceptance call; it holds no data of its own beyond the
 * result code and error text.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class AcceptPublicSharedFolderInvitationResponse extends SecPKIResponse
{
    private static final long   serialVersionUID = 100001L;

    public AcceptPublicSharedFolderInvitationResponse()
    {
    }

    public AcceptPublicSharedFolderInvitationResponse(int aresultCode,String aerrorText)
    {
        super(aresultCode,aerrorText);
    }
}
