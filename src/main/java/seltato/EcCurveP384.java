package seltato;

/**
 * The NIST curve P-384 (secp384r1).
 */
public class EcCurveP384 extends DomainParams {

    public EcCurveP384() {
        super("1.3.132.0.34");
    }
}
