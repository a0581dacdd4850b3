package seltato;

/**
 * The NIST curve P-521 (secp521r1).
 */
public class EcCurveP521 extends DomainParams {

    public EcCurveP521() {
        super("1.3.132.0.35");
    }
}
