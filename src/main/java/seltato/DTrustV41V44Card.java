package seltato;

/**
 * D-Trust card V4.1 or 4.4 tokens
 */
public class DTrustV41V44Card extends DTrustBaseCard {

    /**
     * Create a D-Trust card from the transmitter
     *
     * @param cmdTransmitter the command transmitter
     * @param pinProvider the provider of the CAN
     * @return a D-Trust card
     */
    public static CardToken create(final CommandTransmitter cmdTransmitter, final PinProvider pinProvider) throws CardException, ServiceException {

        // This instance is used to read the token info and card number. It is returned only for
        // types 0x1160 and 0x1190 and is otherwise dropped.
        final DTrustV41V44Card card = new DTrustV41V44Card(cmdTransmitter);
        final String tokenInfo = card.getTokenInfo();
        Log.debug("TokenInfo " + tokenInfo);
        final byte[] cardNumber = card.getCardNumber();
        Log.debug("Card number " + HexEncoder.encode(cardNumber));
        // Token info prefixes are checked before the card number, so V5.1 and V5.4 cards are
        // recognised even with a short or null card number. tokenInfo must not be null. The last
        // argument is the seal flag: false for 5.1, true for 5.4.
        if (tokenInfo.startsWith("D-TRUST Card 5.1 Std. RSA 2")) {
            return new DTrustV51V54Card(cmdTransmitter, pinProvider, false);
        } else if (tokenInfo.startsWith("D-TRUST Card 5.1 Multi ECC 2")) {
            return new DTrustV51V54MultiCard(cmdTransmitter, pinProvider, false);
        } else if (tokenInfo.startsWith("D-TRUST Card 5.1 M100 ECC 2")) {
            return new DTrustV51M100Card(cmdTransmitter, pinProvider, false);
        } else if (tokenInfo.startsWith("D-TRUST Card 5.4 Std. RSA 2")) {
            return new DTrustV51V54Card(cmdTransmitter, pinProvider, true);
        } else if (tokenInfo.startsWith("D-TRUST Card 5.4 Multi ECC 2")) {
            return new DTrustV51V54MultiCard(cmdTransmitter, pinProvider, true);
        } else if (null == cardNumber || cardNumber.length <= 5) {
            throw new ServiceException("D-Trust card V4.1 or V4.4 with illegal card number " + HexEncoder.encode(cardNumber));
        } else {
            // the card type is encoded in bytes 4 and 5 of the card number
            switch ((cardNumber[4] & 0xff) << 8 | (cardNumber[5] & 0xf0)) {
                // The key is byte 4 in the high byte plus only the high nibble of byte 5. Example:
                // bytes 0x11, 0x7A give 0x1170, a Multi card.
                case 0x1160:
                case 0x1190:
                    return card;
                case 0x1170:
                case 0x1200:
                    return new DTrustV41V44MultiCard(cmdTransmitter);
                case 0x1180:
                    return new DTrustV41V44VariantCard(cmdTransmitter);
                default:
                    throw new ServiceException("D-Trust card V4.1 or V4.4 type " + tokenInfo + " not supported.");
            }
        }
    }

    /**
     * Constructor for a new D-Trust card V4.1/V4.4
     *
     * @param cmdTransmitter the command transmitter
     */
    protected DTrustV41V44Card(final CommandTransmitter cmdTransmitter) throws CardException, ServiceException {
        super(cmdTransmitter);
    }

    /**
     * Initialize the card
     */
    @Override
    protected void initialize() throws CardException, ServiceException {
        initializeKeys();
    }

    /**
     * Use the authentication keys if they exist
     */
    @Override
    public byte[] authenticate(final byte[] authenticationInfo) throws CardException, ServiceException {

        // A null authKeyRef means the card has no authentication key, so this fails before any
        // card command is sent.
        if (null == authKeyRef) {
            throw new ServiceException("D-Trust V4.4 (seal) does not have an authentication certificate");
        }

        // DF.eSign is selected before the key is used. componentSize is 0 and verified is false
        // for authentication.
        selectESign();
        return decryptWithCounter(authenticationInfo, 0, false, authPinPath, authKeyRef.byteValue(), false);
    }

    /**
     * Get a description for this card
     *
     * @return a description
     */
    @Override
    public String getDescription() {
        return "D-Trust card V4.1/V4.4";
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

        byte sre = 0x31;

        // This is MANAGE SECURITY ENVIRONMENT with P1 0xF3 (restore). P2, set below, is the number
        // of the stored environment.
        final byte[] setCmd = new byte[]{0x00, 0x22, (byte) 0xf3, 0x00};

        // Only operation 182 picks the environment by hash algorithm ID. Every other operation
        // restores 0x31 whatever hashAlgorithm is. Accepted IDs are 3 to 0x19, 4 to 0x1a, 5 to
        // 0x1b and 0 to 0x25. Any other ID throws before the card is contacted.
        if (operation != 182) {
            setCmd[3] = 0x31;
        } else {
            switch (hashAlgorithm) {
                case 3:
                    sre = 0x19;
                    break;
                case 4:
                    sre = 0x1a;
                    break;
                case 5:
                    sre = 0x1b;
                    break;
                case 0:
                    sre = 0x25;
                    break;
                default:
                    throw new ServiceException("Invalid hash alg ID for PSS with D-Trust V4.1 or V4.4 " + hashAlgorithm);
            }
            setCmd[3] = sre;
        }

        final byte[] result = transmit(setCmd);
        // The response must end in status word 90 00. At least two response bytes are assumed.
        if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != 0x00) {
            throw new CardException(result[result.length - 2], result[result.length - 1], ButtonTexts.getText(13000025, "" + keyRef));
        }
    }

    /**
     * Query the status of a PIN
     *
     * @param params the parameters of the PIN
     * @return the status word returned by the card
     */
    @Override
    protected int getPinStatus(final AbstractCardReader.PinParams params) throws ServiceException {
        // P2 carries the PIN ID. The card answers with the PIN state instead of checking a PIN.
        // Example: 63 C2 is returned as 0x63C2.
        final byte[] unblockCommand = new byte[4];
        unblockCommand[0] = 0x00;
        unblockCommand[1] = 0x20;
        unblockCommand[2] = 0x00;
        unblockCommand[3] = params.getPinId(); // The PIN ID

        // send the VERIFY command without PIN data
        final byte[] result = transmit(unblockCommand);

        // the last 2 bytes are the status word
        return ((result[result.length - 2] & 0xff) << 8) | (result[result.length - 1] & 0xff);
    }
}
