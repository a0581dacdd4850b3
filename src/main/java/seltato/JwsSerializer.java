package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class JwsSerializer
{	
	/**
	 * Builds a signed JWS from the given header and payload.
	 * 
	 * @param header the protected header
	 * @param payload the payload
	 * @param useRawJson whether header and payload are serialized as raw JSON
	 * @param isSerialized true for the compact serialization, false for the JSON serialization
	 * @param signer the key used for signing
	 * @param isPssPadding whether RSA-PSS padding is used
	 * @return the JWS
	 * @throws ParseException if the JWS cannot be signed
	 */
	public static String buildJws(Map<String, Object> header, 
		Map<String, Object> payload, boolean useRawJson, boolean isSerialized, 
		SignatureProvider signer, boolean isPssPadding
	) throws ParseException
	{
		byte[] tmp = useRawJson ?
			JsonUtil.toRawJson(header).getBytes(StandardCharsets.UTF_8) :
			JsonUtil.toJson(header, true, true).getBytes(StandardCharsets.UTF_8);
		String headerB64 = JsonUtil.base64UrlEncode(tmp);
		
		tmp = useRawJson ?
			JsonUtil.toRawJson(payload).getBytes(StandardCharsets.UTF_8) :
			JsonUtil.toJson(payload, true, true).getBytes(StandardCharsets.UTF_8);
		String payloadB64 = JsonUtil.base64UrlEncode(tmp);
		
		Sha256Digest hasher = new Sha256Digest();
		hasher.update((headerB64 + "." + payloadB64).getBytes(StandardCharsets.UTF_8));
		byte[] digestValue = hasher.digest();
		
		// sign
		byte[] signature;
		
		if( signer instanceof PrivateKeyHolder && ((PrivateKeyHolder) signer).isEcc() )
		{
			throw new ParseException("JWS signing with ECC key not supported yet.", 0);
		}
		
		try
		{
			signature = signer.sign(digestValue, 
				DigestInfoEncoder.encode( digestValue, hasher ),
				hasher, isPssPadding, false);
		} catch (Exception e)
		{
			Log.logException(e);
			throw new ParseException("Padding failed in JWS signature: " + e, 0);
		}
		
		String signatureB64 = JsonUtil.base64UrlEncode(signature);
		
		// serialize
		String out = "";
		if( isSerialized )
		{
			out = headerB64 + '.' + payloadB64 + '.' + signatureB64;
		}
		else
		{
			Map<String, Object> output = new HashMap<>();
			output.put("payload", payloadB64);
			output.put("protected", headerB64);
			output.put("signature", signatureB64);
			out = JsonUtil.toJson(output, true, true);
		}
		
		return out;
	}
	
	/**
	 * create a key in JWK format with the modulus and exponent in
	 * base64 format; the map entries are sorted lexicographically
	 * 
	 * @param key the RSA public key
	 * @param use the value of "use", or null
	 * @param kid the value of "kid", or null
	 * @param isMinimal if true, only "e", "kty" and "n" are set
	 * @return the key as a map
	 */
	public static Map<String, Object> toJwk(RsaPublicKey key, String use, String kid, boolean isMinimal)
	{
		Map<String, Object> buf = new TreeMap<>();
		if( !isMinimal )
			buf.put("alg", "RS256");
		buf.put("e", ArrayUtil.encodeBase64Url(key.getExponent().toByteArray()));
		if( !isMinimal && null != kid )
			buf.put("kid", kid);
		buf.put("kty", "RSA");
		buf.put("n", ArrayUtil.encodeBase64Url(key.getModulus().toByteArray()));
		if( !isMinimal && null != use )
			buf.put("use", use);
		return buf;
	}
}
