package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * The parameters of an RSASSA-PSS signature (RFC 4055): the hash, MGF1 with the same hash and a
 * salt as long as the hash.
 */
public class SignerParams extends Asn1Object {

	private static final String MGF1 = "1.2.840.113549.1.1.8";

	private final AsnSequence params = new AsnSequence(true);

	public SignerParams(AlgorithmIdentifier hashAlgorithm, int saltLength) {
		AlgorithmIdentifier mgf = new AlgorithmIdentifier(Asn1ObjectId.of(MGF1), hashAlgorithm);
		params.add(new Asn1TaggedObject(hashAlgorithm, 0, false));
		params.add(new Asn1TaggedObject(mgf, 1, false));
		params.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(saltLength)), 2, false));
	}

	@Override
	public void encode(OutputStream out) throws IOException {
		params.encode(out);
	}
}
