package seltato;

/**
 * D-Trust card V4.1/V4.4 Multi
 */
public class DTrustV41V44MultiCard extends DTrustV41V44Card implements MultiUseCounter {

    /**
     * Constructor for a new D-Trust card V4.1/V4.4 Multi
     *
     * @param cmdTransmitter the command transmitter
     */
    protected DTrustV41V44MultiCard(final CommandTransmitter cmdTransmitter) throws CardException, ServiceException {
        super(cmdTransmitter);
    }

    @Override
    public int getMaxLength() {
        // Multi has no signing counter
        return Integer.MAX_VALUE;
    }

    /**
     * Get a description for this card
     *
     * @return a description
     */
    @Override
    public String getDescription() {
        return "D-Trust card V4.1/V4.4 Multi";
    }

    @Override
    public byte[] sign(final byte[] to_be_signed, final byte[] checkToBeSigned, final HashAlgorithm hashAlg,
                       final boolean pss, final boolean contentsDataAreDigest, final CardKey keyType) throws CardException, ServiceException {

        // These keys are ECC, so PSS is rejected. The parent call therefore always gets pss false.
        if (pss) {
            throw new ServiceException("Cannot use RSA-PSS padding to sign on a D-Trust V4.1 or 4.4 card with an ECC key.");
        }
        return super.sign(to_be_signed, checkToBeSigned, hashAlg, false, contentsDataAreDigest, keyType);
    }

    /**
     * Set the security environment for operations with this card
     *
     * @param operation the operation code to be executed
     * @param hashAlgorithm the hash algorithm
     * @param isPss if PSS must be used
     * @param pp the PIN parameters
     * @param keyRef the key reference
     */
    @Override
    protected void setSecurityEnvironment(final int operation, final int hashAlgorithm, final boolean isPss, final AbstractCardReader.PinPath pp, final int keyRef) throws CardException, ServiceException {

        // This is checked here too because decrypt and signHash reach this method without going
        // through sign.
        if (isPss) {
            throw new ServiceException("Cannot use RSA-PSS padding on a D-Trust V4.1 or 4.4 card with an ECC key.");
        }

        final byte[] setCmd = new byte[]{0x00, 0x22, (byte) 0xf3, 0x00};

        // Operation 182 restores environment 0x21 and every other operation 0x39. hashAlgorithm is
        // not used.
        byte sre = 0x21;
        if (operation != 182) {
            sre = 0x39;
        }

        setCmd[3] = sre;

        final byte[] result = transmit(setCmd);
        if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != 0x00) {
            throw new CardException(result[result.length - 2], result[result.length - 1], "Cannot restore the security environment " + sre);
        }
    }

    @Override
    protected byte[] signHash(final byte[] input, final byte[] oid, final boolean isPss, final AbstractCardReader.PinPath pp, final int keyRef, final boolean checkToBeSigned) throws CardException, ServiceException {
        // checkToBeSigned is passed on as the verified flag of decryptWithCounter.
        final int componentSize = computeComponentSize(input, oid);
        return decryptWithCounter(input, componentSize, isPss, pp, keyRef, checkToBeSigned);
    }

    /**
     * Decrypt with RSA or ECC depending on a reference key index
     *
     * @param data          The data to decrypt
     * @param pp            The PIN parameters
     * @param rsaKeyRef     The reference to the key
     * @return the plain text
     * @throws CardException    if an error occurs in the communication with the card
     * @throws ServiceException if an error occurs in the service
     */
    @Override
    protected byte[] decrypt(final byte[] data, final AbstractCardReader.PinPath pp, final int rsaKeyRef) throws CardException, ServiceException {

        // 184 is not 182, so environment 0x39 is restored before the PSO command.
        setSecurityEnvironment(184, -1, false, pp, rsaKeyRef);

        // assemble PSO2 command
        final int pso2DataLc = data.length + 1;
        // The size is a 4-byte header, Lc, tag 0x9C and optional Le. The short form has a 1-byte
        // Lc and Le, giving 6 or 7. The extended form, once Lc reaches 256, has a 3-byte Lc and
        // 2-byte Le, giving 8 or 10. Example: 300 data bytes give Lc 301 and 310 bytes with Le.
        final int pso2Size;
        if (isLeRequired()) {
            // with Le
            pso2Size = (pso2DataLc < 256) ? 7 : 10;
        } else {
            // without Le
            pso2Size = (pso2DataLc < 256) ? 6 : 8;
        }

        final byte[] pso2 = new byte[pso2Size + data.length];
        pso2[0] = 0x00;
        pso2[1] = 0x2A;
        pso2[2] = (byte) 0x80;
        pso2[3] = (byte) 0xA6;
        int offset;
        if (pso2DataLc < 256) {
            offset = 5;
            pso2[4] = (byte) pso2DataLc;
        } else {
            offset = 7;
            // 3 byte for Lc
            pso2[4] = (byte) 0;
            // Example: Lc 301 = 0x012D is written as 00 01 2D.
            pso2[5] = (byte) (pso2DataLc >> 8);
            pso2[6] = (byte) (pso2DataLc & 0xff);
        }
        pso2[offset] = (byte) 0x9C;
        System.arraycopy(data, 0, pso2, offset + 1, data.length);

        // the first byte of the data is replaced by the control byte
        pso2[offset + 1] = (byte) 0x40;
        // Le 00 in short form or 00 00 in extended form asks for all available response bytes.
        if (isLeRequired()) {
            pso2[offset + 1 + data.length] = 0x00;
            if (data.length + 1 >= 256) {
                pso2[offset + 2 + data.length] = 0x00;
            }
        }

        final byte[] answer = transmit(pso2);
        // On 90 00 the status word is stripped. On 61 xx the xx further bytes are fetched and
        // returned instead.
        if (answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0x00) {
            final byte[] plainParsedDecrypted = new byte[answer.length - 2];
            System.arraycopy(answer, 0, plainParsedDecrypted, 0, answer.length - 2);
            return plainParsedDecrypted;
        } else if (answer[answer.length - 2] == 0x61) {
            // more response bytes are available
            return getResponse(answer[answer.length - 1] & 0xff);
        }
        throw new CardException(answer[answer.length - 2], answer[answer.length - 1], localizedText(13000024));
    }

    @Override
    public boolean supportsPss() {
        return false;
    }
}
