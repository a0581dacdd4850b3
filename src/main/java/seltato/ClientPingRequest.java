/*
 * Ping request with no fields of its own; tag and version go straight to the parent.
 */
package seltato;

public class ClientPingRequest extends ClientVersionInfoSequence
{
    public ClientPingRequest(int tag, int version)
    {
        super(tag, version);
    }
}
