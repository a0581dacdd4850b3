package seltato;

/**
 * The NIST curve P-256 (secp256r1).
 */
public class EcCurveP256 extends DomainParams {

    public EcCurveP256() {
        super("1.2.840.10045.3.1.7");
    }
}
