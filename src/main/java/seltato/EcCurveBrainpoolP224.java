package seltato;

/**
 * The curve brainpoolP224r1 (RFC 5639).
 */
public class EcCurveBrainpoolP224 extends DomainParams {

    public EcCurveBrainpoolP224() {
        super("1.3.36.3.3.2.8.1.1.5");
    }
}
