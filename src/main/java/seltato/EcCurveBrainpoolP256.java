package seltato;

/**
 * The curve brainpoolP256r1 (RFC 5639).
 */
public class EcCurveBrainpoolP256 extends DomainParams {

    public EcCurveBrainpoolP256() {
        super("1.3.36.3.3.2.8.1.1.7");
    }
}
