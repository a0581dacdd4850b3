package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic base class to support some standardized JWT claims and the ability to add custom claims.
 */
public class JwtClaims
{
	private final HashMap<String, Object> claimMap = new HashMap<>();
	
	/**
	 * Creates a copy of this object
	 * @return the copy of this object 
	 */
	public final JwtClaims copy()
	{
		JwtClaims jwtClaims = new JwtClaims();
		jwtClaims.claimMap.putAll(claimMap);
		return jwtClaims;
	}
	
	@Override
	public boolean equals(Object jwtClaimsObj) 
	{
		if (!(jwtClaimsObj instanceof JwtClaims)) // also true for null
			return false;
		return equalsForKeys((JwtClaims) jwtClaimsObj, null);
	}
	
	/**
	 * Check if both JwtClaims objects have the same claim names and the same values for the
	 * keys in the 2nd parameter.
	 * 
	 * @param jwtClaims the claims to check for equality
	 * @param keys      the keys of the values to check for a match (or null to check all keys of this {@link JwtClaims} object)
	 * @return true if both objects have the same claim names and the same values for the given keys
	 */
	public boolean equalsForKeys(JwtClaims jwtClaims, String[] keys) 
	{
		if (jwtClaims.claimMap.size() != this.claimMap.size())
			return false;
		if (!jwtClaims.claimMap.keySet().equals(this.claimMap.keySet()) )
			return false;
		if( null == keys )
			keys = claimMap.keySet().toArray( new String[0] );
		for( String key : keys )
		{
			if (!this.claimMap.containsKey( key ))
				return false;
			final Object val = this.claimMap.get( key );
			if (val == null)
			{
				if (jwtClaims.claimMap.get( key ) == null) // both null
					continue;
				// not both null:
				return false;
			}
			// val is not null 
			if (!val.equals(jwtClaims.claimMap.get( key )))
				return false;
		}
		return true;
	}
	/**
	 * sets the "iss" (issuer) JWT claim
	 */
	public void setIssuer(String issuer) 
	{
		this.claimMap.put("iss", issuer);
	}

	/**
	 * sets the "sub" (subject) JWT claim
	 */
	public void setSubject(String subject) 
	{
		this.claimMap.put("sub", subject);
	}

	/**
	 * sets the "aud" (audience) JWT claim
	 */
	public void setAudience(String audience) 
	{
		this.claimMap.put("aud", audience);
	}

	/**
	 * sets the "exp" (expiration time) JWT claim
	 */
	public void setExpiration(Long expiration)
	{
		this.claimMap.put("exp", expiration);
	}

	/**
	 * sets the "nbf" (not before) JWT claim
	 */
	public void setNotBefore(Long notBefore) 
	{
		claimMap.put("nbf", notBefore);
	}

	/**
	 * sets the "iat" (issued at) JWT claim
	 */
	public void setIssuedAt(Long issuedAt) 
	{
		claimMap.put("iat", issuedAt);
	}
	
	/**
	 * sets a custom JWT claim
	 * @param claimName the name of the claim
	 * @param claimValue the value of the claim
	 */
	public void setClaim(String claimName, Object claimValue) 
	{
		claimMap.put(claimName, claimValue);
	}
	
	/**
	 * Returns a copy of the claims (named attributes and values) as a {@link HashMap}.
	 *  
	 * @return the claims as a {@link HashMap}
	 */
	public Map<String, Object> toMap()
	{
		return new HashMap<String, Object>(claimMap);
	}
	
	/**
	 * get the object of the named claim as an object -> needs to be cast...
	 * @param claimName the name of the searched claim
	 * @return the claim or null when not found
	 */
	public Object getClaim(String claimName)
	{
		return claimMap.get(claimName);
	}
	
	/**
	 * get the claims as a JSON string
	 */
	@Override
	public String toString()
	{
		return JsonUtil.toJson(claimMap);
	}
}
