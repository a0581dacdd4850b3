package seltato;

/**
 * Request to end an ID session
 *
 *
 */
public class SessionEndRequest extends AbstractSecSignIdRequest
{
    /**
     * Creates a Request to end an ID session
     *
     * @param tag message tag
     * @param version message version
     */
    public SessionEndRequest(final int tag, final int version)
    {
        super(tag, version);
    }
}
