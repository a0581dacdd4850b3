package seltato;

/**
 * The curve brainpoolP512r1 (RFC 5639).
 */
public class EcCurveBrainpoolP512 extends DomainParams {

    public EcCurveBrainpoolP512() {
        super("1.3.36.3.3.2.8.1.1.13");
    }
}
