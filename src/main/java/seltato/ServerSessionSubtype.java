/*
 * Session of type 18, built by createSession for that type. It keeps all of BaseSession's state
 * and behaviour and changes only the reported type number.
 */
package seltato;

import java.net.InetAddress;

/**
 * Session of type 18, a subtype of {@link BaseSession}.
 */
public class ServerSessionSubtype extends BaseSession {

	public ServerSessionSubtype(final String sessionKeyPrefix, final String loginName, 
			             final InetAddress clientAddress, final String userAgent, final Long orgId)
	{
		super(sessionKeyPrefix, loginName, clientAddress, userAgent, orgId);
	}


	@Override
	public int getSessionType()
	{

		return 18;
	}

}
