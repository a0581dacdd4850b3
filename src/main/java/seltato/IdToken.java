package seltato;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * JWS parser (id_token is a JWS)
 */
public class IdToken
{
	private final String token;
	private final byte[] signingInput;
	private final JsonObject header;
	private final JsonObject claims;
	private final byte[] signature;
	private final String kid;
	private final String alg;
	
	/**
	 * Create the IdToken class from an encoded String.
	 * The verification is done by calling verify() afterwards
	 * 
	 * @param tokenString the encoded token
	 * @throws ParseException if the token cannot be parsed
	 */
	public IdToken(String tokenString) throws ParseException
	{
		token = tokenString;
		Objects.requireNonNull( token, "jwt token is null" );
		
		String[] pieces = token.split("\\.");
		if( pieces == null ) 
		{
			throw new ParseException("jwt token could not be split into header, payload and signature.", 0);
		}
		else if (pieces.length != 3)
		{
			throw new ParseException("jwt token contains " + pieces.length 
				+ " parts, but should contain three.", 0);
		}
		try
		{
			header = JsonParser.parse(Base64Codec.decode(decodeBase64Url( pieces[0] )));
			claims = JsonParser.parse(Base64Codec.decode(decodeBase64Url( pieces[1] )));
			signature = Base64Codec.decode(decodeBase64Url( pieces[2] ).getBytes(StandardCharsets.UTF_8));
			signingInput = (pieces[0] + "." + pieces[1]).getBytes(StandardCharsets.UTF_8);
		}
		catch( Exception e )
		{
			Log.logException( e, "Can't parse JSON or decode Base64 in jwt token" );
			throw new ParseException("Can't parse JSON or decode Base64 in jwt token: " + e.getMessage(), 0);
		}

		alg = header.getString("alg");
		
		if( alg == null )
			throw new ParseException("alg in header of idToken is missing", 0);
		
		kid = header.getString("kid");
	}
	
	/**
	 * Verifies the signature and the expiration time of the token and checks that
	 * the iss, sub, aud, exp and iat claims are present.
	 * 
	 * @param id_token_signing_alg_values_supported to check the id_token is signed with one of the supported algorithms
	 * @param jwks to get the key for signature validation
	 * @return true if the id_token could be validated
	 */
	public boolean verify(List<String> id_token_signing_alg_values_supported, JsonArray jwks)
	{
		if (!id_token_signing_alg_values_supported.contains(alg))
		{
			Log.error("idToken uses alg:'" + alg + "' "
					+ "but id_token_signing_alg_values_supported from the discovery endpoint doesn't include this "
					+ id_token_signing_alg_values_supported + ".");
			return false;
		}

		// get the element of the jwks with the matching kid
		JsonObject key = null;
		for( int i = 0; i < jwks.size(); ++i )
		{
			try
			{
				JsonObject k = jwks.getJsonObject( i );
				String currentKid = k.getString("kid");
				if (kid == null ? jwks.size() == 1 : kid.equals(currentKid))
				{
					key = k;
					break;
				}
			}
			catch( Exception e )
			{
				Log.logException(e);
				Log.error("error getting element " + i + " in the jwks");
				return false;
			}
		}
		if (key == null)
		{
			Log.error("idToken uses kid:'" + kid + "' "
					+ "but the jwks from the discovery endpoint doesn't include this: " + jwks);
			return false;
		}
		
		// check use = "sig" if present
		String use = key.getString("use");
		if (use != null && !use.equals("sig"))
		{
			Log.error("Public Key Use of the key '" + kid + "' is not 'sig' as expected but '" + use + "'");
			return false;
		}
		
		// check kty = "RSA"
		String kty = key.getString("kty");
		if (kty == null)
		{
			Log.error("kty of the key '" + kid + "' is missing.");
			return false;
		}
		if (!kty.equals("RSA"))
		{
			Log.error("kty of the key '" + kid + "' is not 'RSA' as expected but '" 
						+ kty + "', which is currently not supported.");
			return false;
		}
		
		String encodedModulus = key.getString("n");
		String encodedExponent = key.getString("e");
		
		RsaPublicKey pubkey;		
		if (encodedModulus != null && encodedExponent != null)
		{

			try
			{
				// modulus and exponent are Base64url encoded
				byte[] modulus = Base64Codec.decode(decodeBase64Url(encodedModulus).getBytes(StandardCharsets.UTF_8));
				byte[] exponent = Base64Codec.decode(decodeBase64Url(encodedExponent).getBytes(StandardCharsets.UTF_8));
				
				// one extra byte so that the modulus is not read as a negative BigInteger
				modulus = ArrayUtil.padLeft(modulus, modulus.length + 1);
				
				if (modulus == null || exponent == null)
				{
					Log.error("modulus or exponent of the key '" + kid + "' is null.");
					return false;
				}
				
				pubkey = new RsaPublicKey(new BigInteger(modulus), new BigInteger(exponent));
			}
			catch( Exception e )
			{
				Log.logException(e);
				Log.error("Can't decode Base64 RSA modulus and exponent from key '" + kid + "'");
				return false;
			}
			
			// only RS256, RS384 and RS512 are supported
			if(!alg.equals("RS256") && !alg.equals("RS384") && !alg.equals("RS512"))
			{
				Log.error( "Signature Algorithm '" + alg + "' found, which is currently not supported." );
				return false;
			}
			
			HashAlgorithm hasher = null;
			
			switch( alg )
			{
			case "RS256":
				hasher = new Sha256Digest();
				break;
			case "RS384":
				hasher = new Sha384Digest();
				break;
			case "RS512":
				hasher = new Sha512Digest();
				break;
			default:
				break;
			}
			
			hasher.update(signingInput);
			byte[] digestResults = hasher.digest();
			
			boolean isValid = RsaParameterParser.verify(signature, digestResults, 0, hasher.getDigestSize(), pubkey);
			if (!isValid)
			{
				Log.error("the signature of the token is not valid");
				return false;
			}
		}
		else
		{
			Log.error("RSA modulus or exponent of the key '" + kid + "' is missing: " + key);
			return false;
		}
		
		if (claims.getString("iss") == null)
		{
			Log.error("iss claim is missing.");
			return false;
		}
		
		if(claims.getString("sub") == null)
		{
			Log.error("sub claim is missing.");
			return false;
		}
		
		if(claims.getString("aud") == null)
		{
			Log.error("aud claim is missing.");
			return false;
		}
		
		String exp = claims.getString("exp");
		if (exp == null)
		{
			Log.error("exp claim is missing.");
			return false;
		}
		else
		{
			try
			{
				Long exp_sec_since_epoch = Long.parseLong(exp);
				Date exp_date = new Date(exp_sec_since_epoch * 1000);
				Date now = new Date();
				if (exp_date.before(now))
				{
					Log.error("The expiration time ("+exp_date+") is before the current time ("+now+").");
					return false;
				}
			}
			catch( Exception e )
			{
				Log.logException(e);
				Log.error("Can't parse the exp claim: " + exp);
				return false;
			}
			
		}
		
		if(claims.getString("iat") == null)
		{
			Log.error("iat claim is missing.");
			return false;
		}

		return true;
	}
	
	/**
	 * Changes the characters of a Base64url encoded string to the standard Base64 characters
	 * and pads it with '=' to a multiple of 4.
	 * 
	 * @param base64urlString the Base64url encoded string
	 * @return the standard Base64 string
	 */
	private static String decodeBase64Url( String base64urlString )
	{
		String base64String = StringUtils.decode( base64urlString, StandardCharsets.UTF_8 ).replace('-', '+').replace('_', '/');
		while (base64String.length()%4 != 0)
			base64String = base64String+"=";
		return base64String;
	}
	
	/**
	 * Returns the named claim
	 * @param claim the claim name
	 * @return the claim value or null
	 */
	public String getClaim(String claim)
	{
		if( claims == null )
		{
			Log.error("idToken needs to be verified before getting claims");
			return null;
		}
		return claims.getString(claim);
	}

	// Use the list of claims and push it back as json string
	public String getClaimsJson()
	{
		return claims.toString();
	}

	public JsonObject getClaims()
	{
		return claims;
	}

	public JsonObject getHeader()
	{
		return header;
	}
	
	/**
	 * get the signature as byte array
	 * @return byte signature array
	 */
	public byte[] getSignature()
	{
		return signature;
	}
	
	/**
	 * get the signed "input" -> part of encoded token
	 * @return byte array signing input
	 */
	public byte[] getSigningInput()
	{
		return signingInput;
	}
}
