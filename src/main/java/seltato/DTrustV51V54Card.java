package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Standard D-Trust card V5.1 and V5.4
 */
public class DTrustV51V54Card extends DTrustBaseCard {

    private PaceProtocol channel;
    private PinProvider pinProvider;
    private boolean seal;


    public boolean isSeal() {
        return seal;
    }

    /**
     * Constructor for a new D-Trust card with for the authentication keys
     *
     * @param cmdTransmitter the command transmitter
     * @param pinProvider the provider of the CAN
     * @param seal if the card is a seal card
     */
    protected DTrustV51V54Card(final CommandTransmitter cmdTransmitter, final PinProvider pinProvider, final boolean seal) throws CardException, ServiceException {

        super(cmdTransmitter);
        this.pinProvider = pinProvider;
        this.seal = seal;
        // The channel is bound to this card. A PACE-capable connection is prepared here, before
        // any PACE run.
        channel = new PaceProtocol(this);
        CardConnection cardReader = getConnection();
        if (cardReader instanceof PaceCardConnection) {
            ((PaceCardConnection) cardReader).prepare();
        }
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

        // A null authKeyRef means there is no authentication key, so this fails before any card
        // command.
        if (null == authKeyRef) {
            throw new ServiceException("D-Trust V5.1 (Multi or M100) and V5.4 (seal) cards do not have an authentication certificate.");
        }
        // verified is false, so DTrustV51M100Card does not count this use.
        return decryptWithCounter(authenticationInfo, 0, false, authPinPath, authKeyRef.byteValue(), false);
    }

    /**
     * Decrypt an encoded challenge
     *
     * @param encodedChallenge the challenge encoded with the public key of the card in the authentication certificate
     * @return the decoded challenge
     */
    @Override
    public byte[] decrypt(final byte[] encodedChallenge) throws CardException, ServiceException {

        // authKeyRef must be non-null here because it is unboxed without a check.
        return decrypt(encodedChallenge, authPinPath, authKeyRef.byteValue());
    }

    /**
     * Get a description for this card
     *
     * @return a description
     */
    @Override
    public String getDescription() {

        return "D-Trust card V5.1/V5.4";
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
    protected void setSecurityEnvironment(final int operation, final int hashAlgorithm, final boolean isPss,
                                          final AbstractCardReader.PinPath pp, final int keyRef) throws CardException, ServiceException {

        byte sre = 0x31;

        final byte[] setCmd = new byte[]{0x00, 0x22, (byte) 0xf3, 0x00};

        // Only operation 182 picks the environment by hash algorithm ID: 3 to 0x19, 4 to 0x1a, 5
        // to 0x1b and 0 to 0x25. Other IDs throw before the card is contacted. Every other
        // operation restores 0x31.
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
        // PACE with the CAN runs first, and if it fails no VERIFY is sent. A failing path
        // selection is only logged, and the status is still queried.
        startPace();
        // select the path of the pin if necessary
        final AbstractCardReader.PinPath pinPath = params.getPath();
        if (null != pinPath) {
            try {
                selectPath(pinPath);
            } catch (CardException ce) {
                Log.error(ce);
                Log.warn("Cannot select the path of the PIN: " + ce.getMessage());
            }
        }

        byte[] verifyCommand = new byte[4];
        verifyCommand[0] = 0x00;
        verifyCommand[1] = 0x20;
        verifyCommand[2] = 0x00;
        verifyCommand[3] = params.getPinId();

        // send the VERIFY command without PIN data
        final byte[] result = transmit(verifyCommand);

        // the last 2 bytes are the status word
        return ((result[result.length - 2] & 0xff) << 8) | (result[result.length - 1] & 0xff);

    }


    /**
     * This always throws. PINs are changed through setQesPin and setAutPin.
     */
    @Override
    public void pinSecureEntry() throws ServiceException {
        throw new ServiceException("This card does not support secure PIN entry.");
    }

    /**
     * This is CHANGE REFERENCE DATA (INS 0x24) with P1 0x01, so only the new value is sent and P2
     * is the password reference. Lc always uses the 3-byte extended form. Example: a 6-byte PIN
     * gives Lc 00 00 06 and a 13-byte command.
     */
    private final void setPin(Password password) throws CardException, ServiceException {
        Log.debug("Setting a new " + password.getName());
        byte[] pinPUK = password.getValue();
        int length = pinPUK.length;
        final byte[] setPIN = new byte[7 + length];
        setPIN[0] = 0x00;
        setPIN[1] = 0x24;
        setPIN[2] = 0x01;
        setPIN[3] = (byte) password.getReference();
        setPIN[4] = 0;
        setPIN[5] = (byte) ((length >> 8) & 0xff);
        setPIN[6] = (byte) (length & 0xff);
        System.arraycopy(pinPUK, 0, setPIN, 7, length);

        final byte[] resultSetPIN = transmit(setPIN);
        if (resultSetPIN[resultSetPIN.length - 2] != (byte) 0x90 || resultSetPIN[resultSetPIN.length - 1] != 0x00) {
            throw new CardException(resultSetPIN[resultSetPIN.length - 2], resultSetPIN[resultSetPIN.length - 1], "Setting a new PIN failed");
        }
    }

    /**
     * Set a new PIN.QES
     *
     * @param oldPin the old PIN
     * @param newPin the new secret
     * @throws ServiceException if an error occurs
     */
    @Override
    public void setQesPin(final byte[] oldPin, final byte[] newPin) throws ServiceException {
        // Lengths are checked before any card command.
        checkPinLengths(oldPin, newPin);

        try {
            selectQes(); // select application DF.QES
        } catch (Exception ce) {
            Log.error(ce);
            throw new ServiceException("Could not select DF.QES to set a new PIN.QES: " + ce.getMessage());
        }

        // The old PIN is the PACE password, so a wrong one fails here, outside the try, and
        // propagates unwrapped. ISO-8859-1 maps each byte to one char, so the length is kept.
        channel.establish(new PinTPassword(new String(oldPin, StandardCharsets.ISO_8859_1)));

        NewQesPinPassword password = new NewQesPinPassword(new String(newPin, StandardCharsets.ISO_8859_1));

        // DF.QES is selected again after the channel is established and before the change. Any
        // failure here becomes a ServiceException.
        try {
            selectQes(); // select application DF.QES
            setPin(password);
        } catch (Exception ce) {
            Log.error(ce);
            throw new ServiceException("Setting a new PIN.QES failed: " + ce.getMessage());
        }
    }

    /**
     * Set a new PIN.AUT
     *
     * @param oldPin the old PIN
     * @param newPin the new secret
     * @throws ServiceException if an error occurs
     */
    @Override
    public void setAutPin(final byte[] oldPin, final byte[] newPin) throws ServiceException {
        checkPinLengths(oldPin, newPin);

        try {
            selectESign(); // select application DF.eSign
        } catch (Exception ce) {
            Log.error(ce);
            throw new ServiceException("Could not select DF.eSign to set a new PIN.AUT: " + ce.getMessage());
        }

        // The old PIN is the PACE password here too, and its failure propagates unwrapped.
        channel.establish(new PinAutPassword(new String(oldPin, StandardCharsets.ISO_8859_1)));

        NewAutPinPassword password = new NewAutPinPassword(new String(newPin, StandardCharsets.ISO_8859_1));

        // DF.eSign is selected again after the channel is established and before the change.
        try {
            selectESign(); // select application DF.eSign
            setPin(password);
        } catch (Exception ce) {
            Log.error(ce);
            throw new ServiceException("Setting a new PIN.AUT failed: " + ce.getMessage());
        }
    }

    /**
     * Bounds are inclusive. The old PIN must meet the transport PIN limits and the new one the
     * new-PIN limits.
     */
    private final void checkPinLengths(byte[] oldPin, byte[] newPin) throws ServiceException {
        if (oldPin.length < getMinTransportPinLength()) {
            throw new ServiceException(1034, "Minimal Transport PIN length: " + getMinTransportPinLength());
        }
        if (oldPin.length > getMaxTransportPinLength()) {
            throw new ServiceException(1034, "Maximal transport PIN length: " + getMaxTransportPinLength());
        }
        if (newPin.length < getMinNewPinLength()) {
            throw new ServiceException(1034, "minimal PIN length: " + getMinNewPinLength());
        }
        if (newPin.length > getMaxNewPinLength()) {
            throw new ServiceException(1035, "maximal PIN length: " + getMaxNewPinLength());
        }
    }

    /**
     * Manage PACE and start the sequence for PUK/PIN change
     *
     * @param can the CAN
     * @throws ServiceException if the PACE channel cannot be established
     */
    @Override
    public void startPaceAndChange(byte[] can) throws CardException, ServiceException {
        // PACE with the CAN must be established before the parent sequence sends its commands.
        startPace();
        super.startPaceAndChange(can);
    }

    /**
     * Manage PACE and start the sequence for signature with or without PIN, PUK
     *
     * @param can the CAN
     * @throws ServiceException if the PACE channel cannot be established
     */
    @Override
    public void startPaceAndSign(byte[] can) throws CardException, ServiceException {
        // PACE with the CAN must be established before the parent sequence sends its commands.
        startPace();
        super.startPaceAndSign(can);
    }

    /**
     * Unblock a PIN
     *
     * @param params the parameters of the PIN
     * @param puk the PUK
     * @param newPin the new PIN
     * @throws CardException    if the communication fails or the PUK is wrong
     * @throws ServiceException if the service fails
     */
    @Override
    protected void unblockPin(final AbstractCardReader.PinParams params, byte[] puk, byte[] newPin) throws CardException, ServiceException {

        // Encoding comes first, so all lengths below are those of the encoded values.
        if (params.isEncodingRequired()) {
            puk = encodePin(puk);
            newPin = encodePin(newPin);
        }

        int pukLength = puk.length;
        int newPinLength = newPin.length;
        // With padding, both fields take the padded length. puk and newPin must not be longer, or
        // the copy runs past the array.
        if (params.isPadded()) {
            newPinLength = params.getPaddedLength();
            pukLength = newPinLength;
        }

        // This is VERIFY with the PUK against the PIN ID. Lc is a single byte, so the field holds
        // at most 255 bytes.
        byte[] commandUnblock = new byte[5 + pukLength];
        commandUnblock[0] = 0x00;
        commandUnblock[1] = 0x20;
        commandUnblock[2] = 0x00;
        commandUnblock[3] = params.getPinId();

        int offset = 5;
        commandUnblock[4] = (byte) pukLength;

        // The field is filled with the pad byte first, and the value then overwrites its start.
        // Example: padded length 8 and a 6-byte PUK give the PUK followed by 2 pad bytes.
        if (params.isPadded()) {
            for (int i = offset; i < offset + pukLength; i++) {
                commandUnblock[i] = params.getPadByte();
            }
        }

        for (int i = 0; i < puk.length; i++) {
            commandUnblock[offset++] = puk[i];
        }

        // send the unblock command
        final byte[] resultUnblock = transmit(commandUnblock);
        // The new PIN is set only after the PUK is accepted, using CHANGE REFERENCE DATA with P1
        // 0x01.
        if (resultUnblock[resultUnblock.length - 2] == (byte) 0x90 && resultUnblock[resultUnblock.length - 1] == 0x00) {
            byte[] commandSetPIN = new byte[5 + newPinLength];
            commandSetPIN[0] = 0x00;
            commandSetPIN[1] = 0x24;
            commandSetPIN[2] = 0x01;
            commandSetPIN[3] = params.getPinId();
            commandSetPIN[4] = (byte) newPinLength;

            offset = 5;

            if (params.isPadded()) {
                for (int i = offset; i < offset + newPinLength; i++) {
                    commandSetPIN[i] = params.getPadByte();
                }
            }
            for (int i = 0; i < newPin.length; i++) {
                commandSetPIN[offset++] = newPin[i];
            }

            final byte[] resultSetPIN = transmit(commandSetPIN);
            if (resultSetPIN[resultSetPIN.length - 2] != (byte) 0x90 || resultSetPIN[resultSetPIN.length - 1] != 0x00) {
                // For 63 Cx, x is the number of tries left. Example: 63 C2 gives retryCounter 2.
                if (0x63 == resultSetPIN[resultSetPIN.length - 2] && (byte) 0xc0 == (byte) (resultSetPIN[resultSetPIN.length - 1] & 0xf0)) {
                    int retryCounter = resultSetPIN[resultSetPIN.length - 1] & 0x000F;
                    throw new ServiceException(603, localizedText(13000017, "" + retryCounter), retryCounter);
                } else {
                    throw new CardException(resultSetPIN[resultSetPIN.length - 2], resultSetPIN[resultSetPIN.length - 1], localizedText(13000018));
                }
            }
        } else if (0x63 == resultUnblock[resultUnblock.length - 2] && (byte) 0xc0 == (byte) (resultUnblock[resultUnblock.length - 1] & 0xf0)) {
            int retryCounter = resultUnblock[resultUnblock.length - 1] & 0x000F;
            throw new ServiceException(603, localizedText(13000017, "" + retryCounter), retryCounter);
        } else {
            throw new CardException(resultUnblock[resultUnblock.length - 2], resultUnblock[resultUnblock.length - 1], localizedText(13000018));
        }
    }

    @Override
    public boolean isPaceEstablished() {
        // This returns false for any connection that is not PACE-capable.
        CardConnection cardReader = getConnection();
        return (cardReader instanceof PaceCardConnection && ((PaceCardConnection) cardReader).isPaceEstablished());
    }

    /**
     * The general PIN bounds are those of the transport PIN.
     */
    @Override
    public int getMinPinLength() {
        return getMinTransportPinLength();
    }

    @Override
    public int getMaxPinLength() {
        return getMaxTransportPinLength();
    }

    // throws ServiceException if PACE cannot be established with the CAN
    private final void startPace() throws ServiceException {
        // Any failure, checked or unchecked, calls clearCan for this token and is rethrown as a
        // ServiceException.
        final String can = pinProvider.getCan(tokenId);
        try {
            channel.establish(new CanPassword(can));
        } catch (Exception ge) {
            Log.error(ge);
            pinProvider.clearCan(tokenId);
            throw new ServiceException("Could not start PACE: " + ge.getMessage());
        }
    }

}
