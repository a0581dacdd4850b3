/*
 * Server ping request with no fields of its own; all parsing and encoding is inherited from the
 * parent.
 */
package seltato;

public class ServerPingRequest extends ClientVersionInfoSequence
{
    public ServerPingRequest(final int tag, final int version)
    {
        super(tag, version);
    }
}
