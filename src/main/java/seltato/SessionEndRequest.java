package seltato;

/**
 * Request to end an ID session
 *
 *
 */
public class SessionEndRequest extends ClientVersionInfoSequence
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
