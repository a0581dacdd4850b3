/*
 * Maps OCSP request bytes to response bytes; OcspResponseCache answers from memory.
 */
package seltato;

public interface OcspRequestSender {
	byte[] sendRequest(byte[] requestBytes);
}
