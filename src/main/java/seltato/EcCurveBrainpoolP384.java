package seltato;

/**
 * The curve brainpoolP384r1 (RFC 5639).
 */
public class EcCurveBrainpoolP384 extends DomainParams {

    public EcCurveBrainpoolP384() {
        super("1.3.36.3.3.2.8.1.1.11");
    }
}
