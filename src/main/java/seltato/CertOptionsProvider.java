package seltato;

/**
 * Names the certificate files of a key's chain, position 0 first: for each position the property
 * that configures the file and the file name configured there. A position without a file gives
 * null, which ends the chain.
 */
public interface CertOptionsProvider {

  /** The name of the property that configures the certificate file at the position. */
  String getCertFileName(int i);

  /** The certificate file configured at the position, or null. */
  String getKeyFileName(int i);
}
