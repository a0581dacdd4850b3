/*
 * Ping response with no fields of its own; tag and version go straight to the parent.
 */
package seltato;

public class ClientPingResponse extends ClientVersionInfoSequence
{
    public ClientPingResponse(int tag, int version)
    {
        super(tag, version);
    }
}
