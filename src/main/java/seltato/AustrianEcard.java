package seltato;

import java.io.ByteArrayOutputStream;

///
/// Implementation for access to an Austrian "e-card Bürgerkarte". This card has two applications
/// on it, each with its own PIN.
///
public class AustrianEcard extends CardTransmitter implements SignatureCard {
    /**
     * Selected application: 0 after reset, 1 or 2 once the matching SELECT succeeded. The select
     * helpers skip the card round trip while this already matches.
     */
    protected int state = 0;

    /**
     * Set only by the application-two PIN paths and cleared whenever application one is selected
     * again; reset() leaves it as it is.
     */
    private boolean authenticated;

    /**
     * Only 3 or 4, since parseGeneration throws for anything else; it decides how sendApdu packs
     * data.
     */
    private int generation;

    public AustrianEcard(CardEndpoint cardEndpoint, byte[] atr) throws CardException, ServiceException {
        super(cardEndpoint);
        // Selection does not depend on the generation, so it can run before the ATR is parsed; a
        // bad ATR still fails the constructor afterwards.
        selectApplicationOne();
        this.generation = parseGeneration(atr);
        Log.info("e-card generation " + generation);
    }

    @Override
    public void reset() throws CardException, ServiceException {
        // Clearing state before the card reset makes the next select send its SELECT again instead
        // of trusting a stale value.
        state = 0;
        super.reset();
    }

    // Selects the two applications

    private final void selectApplicationOne() throws CardException, ServiceException {
        if (state != 1) {
            // Every switch between the two applications starts from a fresh reset, so this code
            // carries nothing verified in the other application across.
            reset();
            byte[] apdu = new byte[]{
                    (byte) 0, (byte) 0xa4, (byte) 4, (byte) 0xc, (byte) 8,        // Command
                    (byte) 0xd0, (byte) 0x40, (byte) 0x0, (byte) 0x0, (byte) 0x17, (byte) 0x0, (byte) 0x12, (byte) 0x01
            };                                                // DF-Name
            byte[] rsp = transmitApdu(apdu);                                // Send APDU
            // The status word is the last two response bytes; anything but 90 00 aborts before
            // state is set, leaving it at 0 from the reset.
            if ((rsp[rsp.length - 2] != (byte) 0x90) || (rsp[rsp.length - 1] != (byte) 0X00)) {
                throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], ButtonTexts.getText(13000013));
            }
            state = 1;
            this.authenticated = false;
        }
    }

    private final void selectApplicationTwo() throws CardException, ServiceException {
        if (state != 2) {
            reset();
            byte[] apdu = new byte[]{
                    (byte) 0, (byte) 0xa4, (byte) 4, (byte) 0xc, (byte) 8,
                    (byte) 0xd0, (byte) 0x40, (byte) 0x0, (byte) 0x0, (byte) 0x17, (byte) 0x0, (byte) 0x13, (byte) 0x01
            };
            byte[] rsp = transmitApdu(apdu);
            if ((rsp[rsp.length - 2] != (byte) 0x90) || (rsp[rsp.length - 1] != (byte) 0X00)) {
                throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1],ButtonTexts.getText(13000014));
            }
            state = 2;
        }
    }

    ///
    /// Verifies the given PIN in application one and sends the data to sign.
    /// <p/>
    ///
    /// @param data               - the data to sign.
    /// @param appName            - the application name.
    /// @param hashAlgo           - the hash algorithm.
    /// @param pinless            - the pinless flag.
    /// @param authToken          - the PIN.
    /// @return the signature.
    /// @throws CardException
    /// @throws ServiceException
    ///
    @Override
    public byte[] signWithAuthToken(final byte[] data, final byte[] appName, final HashAlgorithm hashAlgo, final boolean pinless,
                         final byte[] authToken)
            throws CardException, ServiceException {
        // appName, hashAlgo and pinless are not used. verifyPin leaves application one selected,
        // which transmitSecured relies on because it does not select again when doVerify is false.
        verifyPin(authToken);
        return transmitSecured(data, false, null);
    }

    ///
    /// Perform a transmission in application one. If requested, the PIN is entered on the reader before.
    /// <p/>
    ///
    /// @param data              - the raw data to send.
    /// @return the response data received.
    /// @throws CardException
    /// @throws ServiceException
    ///
    private final byte[] transmitSecured(final byte[] data, final boolean doVerify, final PinPadCallback callback)
            throws CardException, ServiceException {
        // Without doVerify nothing here selects application one; the caller must already have it
        // selected.
        if (doVerify == true) {
            verifyAuthentication(callback);
        }
        return sendApdu(data);
    }

    ///
    /// Lets the PIN be entered on the reader in application one and sends the data to sign.
    /// <p/>
    ///
    /// @param data               - the data to sign.
    /// @param appName            - the application name.
    /// @param hashAlgo           - the hash algorithm.
    /// @param pinless            - the pinless flag.
    /// @param callback           - the callback for the PIN entry.
    /// @return the signature.
    /// @throws CardException
    /// @throws ServiceException
    ///
    @Override
    public byte[] signWithCallback(final byte[] data, final byte[] appName, final HashAlgorithm hashAlgo, final boolean pinless,
                         final PinPadCallback callback)
            throws CardException, ServiceException {
        return transmitSecured(data, true, callback);
    }

    ///
    /// Perform a transmission in application two. If requested, the PIN is entered on the reader before.
    /// <p/>
    ///
    /// @param data              - the raw data to send.
    /// @return the response data received.
    /// @throws CardException
    /// @throws ServiceException
    ///
    public byte[] transmitAuthenticated(final byte[] data, final boolean doVerify, final PinPadCallback callback)
            throws CardException, ServiceException {
        if (doVerify == true) {
            // authenticateWith already selects application two, so the next select is then a
            // no-op; without doVerify it is what switches the card over.
            authenticateWith(callback);
        }
        selectApplicationTwo();
        return sendApdu(data);
    }

    ///
    /// Perform a transmission in application two without PIN entry.
    /// <p/>
    ///
    /// @param data              - the raw data to send.
    /// @return the response data received.
    /// @throws CardException
    /// @throws ServiceException
    ///
    @Override
    public byte[] transmit(final byte[] data) throws CardException, ServiceException {
        return transmitAuthenticated(data, false, null);
    }

    ///
    /// Verifies the given PIN in application one.
    /// <p/>
    ///
    /// @param pinPad - the value must be passed in an array of byte format.
    /// @throws CardException
    /// @throws ServiceException
    ///
    @Override
    public void verifyPin(byte[] pinPad) throws CardException, ServiceException {
        selectApplicationOne();
        // P2 0x81 addresses the PIN of application one, 0x01 (see setPin) that of application two.
        verifyWithCode(pinPad, (byte) 0x81);
    }

    private final void verifyAuthentication(final PinPadCallback callback) throws CardException, ServiceException {
        selectApplicationOne();
        sendCommand((byte) 0x81, callback);
    }

    @Override
    public void setPin(final byte[] pinPad) throws CardException, ServiceException {
        selectApplicationTwo();
        verifyWithCode(pinPad, (byte) 0x01);
        // Set only after verifyWithCode returned, that is after the card answered 90 00.
        this.authenticated = true;
    }


    @Override
    public boolean authenticateWith(final PinPadCallback callback) throws CardException, ServiceException {
        selectApplicationTwo();
        sendCommand((byte) 0x01, callback);
        this.authenticated = true;
        return true;
    }

    @Override
    public boolean isAuthenticated() {
        return this.authenticated;
    }

    ///
    /// Reads the certificate from application one.
    ///
    /// @return the certificate as bytes.
    /// @throws CardException
    /// @throws ServiceException
    ///
    @Override
    public byte[] readCertificate() throws CardException, ServiceException {
        selectApplicationOne();
        byte[] certFirst = extractContent(readFile(0xC000, (byte) 0x02, (byte) 0x04, false));
        return certFirst;
    }

    @Override
    public byte[] readPublicKey() throws CardException, ServiceException {
        selectApplicationTwo();
        return extractContent(readFile(0x2F01, (byte) 0x02, (byte) 0x04, false));
    }

    @Override
    public byte[] encryptData(final byte[] publicKey) throws CardException, ServiceException {
        selectApplicationTwo();
        // The application switch happens before deriveEcdhKey throws, so a call still leaves
        // application two selected.
        return deriveEcdhKey(publicKey, 0x88);
    }

    @Override
    public boolean supportsSessionKey() {
        return false;
    }

    @Override
    public void changePinSecure(byte[] oldCode, byte[] newCode) throws CardException, ServiceException {
        // Only the new PIN is length-checked here; the old one goes to the card unchecked.
        selectApplicationOne();
        // check for minimum and maximum pin
        if (newCode.length < getMinPinLength()) {
            throw new ServiceException(1034, ButtonTexts.getText(13000015) + ": " + getMinPinLength());
        } else if (newCode.length > getMaxPinLength()) {
            throw new ServiceException(1035, ButtonTexts.getText(13000016) + ": " + getMaxPinLength());
        }
        sendPinCommand(oldCode, newCode, 0x81);
    }

    @Override
    public void changePin(byte[] oldCode, byte[] newCode) throws CardException, ServiceException {
        selectApplicationTwo();
        // check for minimum and maximum pin
        if (newCode.length < getMinSecretLength()) {
            throw new ServiceException(1034, ButtonTexts.getText(13000015) + ": " + getMinSecretLength());
        } else if (newCode.length > getMaxSecretLength()) {
            throw new ServiceException(1035, ButtonTexts.getText(13000016) + ": " + getMaxSecretLength());
        }

        sendPinCommand(oldCode, newCode, 0x01);
    }

    @Override
    public boolean supportsPinlessUse() {
        return false;
    }

    @Override
    public String getCardName() {
        return "Karten-PIN";
    }

    /// ----------------------------------------------------------------------
    /// Protected methods
    /// ----------------------------------------------------------------------

    // In e-card application 1 is asked by the reader for PIN-1, in application 2 it is asked for PIN-2.
    protected void verifyWithCode(byte[] cardRfidNr, byte anotherCommandType) throws CardException, ServiceException {
        int minPinLength;
        int maxPinLength;

        // Picks the limits of whichever application is selected; state 0 and state 2 both use the
        // secret limits.
        if (state == 1) {
            minPinLength = getMinPinLength();
            maxPinLength = getMaxPinLength();
        } else {
            minPinLength = getMinSecretLength();
            maxPinLength = getMaxSecretLength();
        }

        // check for minimum and maximum pin
        if (cardRfidNr.length < minPinLength) {
            throw new ServiceException(1034, ButtonTexts.getText(13000015) + ": " + minPinLength);
        } else if (cardRfidNr.length > maxPinLength) {
            throw new ServiceException(1035, ButtonTexts.getText(13000016) + ": " + maxPinLength);
        }

        // convert the PIN into a PIN block
        byte[] apdu = toPinBlock(cardRfidNr);

        //Format 2: PIN-Block- Verify 8 bytes
        byte[] cmd = new byte[5 + apdu.length];
        cmd[0] = (byte) 0x00;
        cmd[1] = (byte) 0x20;
        cmd[2] = (byte) 0x00;
        cmd[3] = anotherCommandType;
        cmd[4] = (byte) 0x08;

        // Exactly the first 8 bytes of the block are copied, matching Lc 0x08, so toPinBlock must
        // return at least 8 bytes or arraycopy throws.
        System.arraycopy(apdu, 0, cmd, 5, 8);

        byte[] rsp = transmitApdu(cmd);

        int secondLast = rsp[rsp.length - 2] & 0xFF;
        int last = rsp[rsp.length - 1] & 0xFF;
        if ((secondLast != 0x90) || (last != 0x00)) {
            if (0x63 == secondLast) {
                // 63 Cx reports the remaining tries in the low nibble, so 63 C2 gives 2. Only SW1
                // is checked, so any 63 xx ends up here.
                int nrAttempts = last & 0xF;
                throw new ServiceException(603, ButtonTexts.formatText(13000017, "" + nrAttempts), nrAttempts);
            } else if (secondLast == 0x69 && last == 0x83) {
                // Card or application blocked waiting for unlocking
                throw new ServiceException(603, ButtonTexts.getText(12000006));
            } else if (secondLast == 0x64 && last == 0x84) {
                throw new ServiceException(611, ButtonTexts.getText(92000100));
            }
            throw new CardException(secondLast, last,ButtonTexts.getText(13000012));
        }
    }

    protected void sendCommand(byte anotherCommandType, final PinPadCallback callback) throws CardException, ServiceException {
        byte[] cmd = new byte[13];
        cmd[0] = (byte) 0x00;
        cmd[1] = (byte) 0x20;
        cmd[2] = (byte) 0x00;
        cmd[3] = anotherCommandType;
        cmd[4] = (byte) 0x08;
        // Empty 8-byte block: control byte 0x20, then 0xFF padding up to byte 12. The reader
        // writes the digits from offset 6, the value passed below.
        cmd[5] = (byte) 0x20;

        for (int ii = 6; ii < cmd.length; ii += 1) {
            cmd[ii] = (byte) 0xff;
        }

        byte[] rsp = verifyPinOnPad(cmd, 6, (byte) 0x02, 0, 0xC, callback);

        int secondLast = rsp[rsp.length - 2] & 0xFF;
        int last = rsp[rsp.length - 1] & 0xFF;

        if ((secondLast != 0x90) || (last != 0x00)) {
            if (0x63 == secondLast) {
                int nrAttempts = last & 0xF;
                throw new ServiceException(603, ButtonTexts.formatText(13000017, "" + nrAttempts), nrAttempts);
            } else if (secondLast == 0x69 && last == 0x83) {
                // Card or application blocked waiting for unlocking
                throw new ServiceException(603, ButtonTexts.getText(12000006));
            } else if (secondLast == 0x64 && last == 0x84) {
                throw new ServiceException(611, ButtonTexts.getText(92000100));
            }
            throw new CardException(secondLast, last, ButtonTexts.getText(13000012));
        }
    }

    private final void sendPinCommand(byte[] oldCode, byte[] newCode, int cardApplication) throws CardException, ServiceException {
        // Each block is 8 bytes, so the command is 5 header + 8 old + 8 new = 21 bytes, with Lc
        // 0x10 = 16.
        byte[] oldCode2 = toPinBlock(oldCode);
        byte[] newCode2 = toPinBlock(newCode);
        byte[] cmd = new byte[21];

        cmd[0] = (byte) 0x00;
        cmd[1] = (byte) 0x24;
        cmd[2] = (byte) 0x00;
        cmd[3] = (byte) cardApplication;
        cmd[4] = (byte) 0x10;

        System.arraycopy(oldCode2, 0, cmd, 5, 8);
        System.arraycopy(newCode2, 0, cmd, 13, 8);
        byte[] rsp = transmitApdu(cmd);
        if ((rsp[rsp.length - 2] == (byte) 0x90) && (rsp[rsp.length - 1] == (byte) 0X00)) {
            return;
        } else if (0x63 == rsp[rsp.length - 2]) {
            int nrAttempts = rsp[rsp.length - 1] & 0xF;
            throw new ServiceException(603, ButtonTexts.formatText(13000017, "" + nrAttempts), nrAttempts);
        } else {
            throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1], ButtonTexts.getText(13000012));
        }
    }

    ///
    /// Performs an ADPU transmission. Generation 3 cards get the data wrapped in a
    /// separate command first.
    /// <p/>
    ///
    /// @param apduData The raw data to send.
    /// @return The response data received.
    /// @throws ServiceException
    /// @throws CardException
    ///
    private final byte[] sendApdu(final byte[] apduData) throws CardException, ServiceException {
        // Keeps every length byte within one byte. At the limit of 249, the generation 3 wrapper
        // has Lc 2 + 249 = 251 and 256 bytes in total.
        if (apduData.length > 249) {
            throw new ServiceException(ButtonTexts.formatText(13000019, "" + apduData.length) + ButtonTexts.formatText(13000020, "249"));
        }

        // For generation 3 cards, a special procedure has to be carried out here
        if (generation == 3) {
            // Sent before every transmission, not once per session, so a generation 3 card gets
            // three extra commands each time.
            sendSetupCommand(0xB6);
            sendSetupCommand(0xAA);
        }

        byte[] apduSeq;
        byte[] wrapped;
        if (generation == 3) {
            // The data travels as one TLV with tag 0x90, so Lc also counts its two header bytes:
            // 32 data bytes give Lc 34 and a 39-byte command.
            wrapped = new byte[7 + apduData.length];
            wrapped[0] = 0x0; // CLA
            wrapped[1] = 0x2A; // INS
            wrapped[2] = (byte) 0x90;
            wrapped[3] = (byte) 0xA0;
            wrapped[4] = (byte) (2 + apduData.length); // length of data to be wrapped
            wrapped[5] = (byte) 0x90;
            wrapped[6] = (byte) apduData.length;
            System.arraycopy(apduData, 0, wrapped, 7, apduData.length);

            byte[] rsp = transmitApdu(wrapped);
            int secondLast = rsp[rsp.length - 2] & 0xFF;
            int last = rsp[rsp.length - 1] & 0xFF;
            if ((secondLast != 0x90) || (last != 0x00)) {
                throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1],ButtonTexts.formatText(13000021, "" + apduData.length));
            } else {
                // The card already holds the data from the wrapping command, so this command
                // carries no body, only Le 0.
                apduSeq = new byte[]{
                        (byte) 0x0, (byte) 0x2A, (byte) 0x9E, (byte) 0x9A, (byte) 0x0
                };
            }
        } else {
            wrapped = apduData;

            // Header, data and a trailing Le 0, so 32 data bytes give a 38-byte command.
            apduSeq = new byte[5 + wrapped.length + 1];
            apduSeq[0] = 0x0; // CLA
            apduSeq[1] = 0x2A; // INS
            apduSeq[2] = (byte) 0x9E;
            apduSeq[3] = (byte) 0x9A;
            apduSeq[4] = (byte) wrapped.length;
            System.arraycopy(wrapped, 0, apduSeq, 5, wrapped.length);
            apduSeq[apduSeq.length - 1] = 0;
        }

        byte[] result = transmitApdu(apduSeq);
        int secondLast = result[result.length - 2] & 0xFF;
        int last = result[result.length - 1] & 0xFF;
        if ((secondLast != 0x90) || (last != 0x00)) {
            throw new CardException(
                    result[result.length - 2],
                    result[result.length - 1],
                    ButtonTexts.getText(13000022));
        } else {
            // Strips the status word; a response of only 90 00 yields an empty array.
            byte[] returnValue = new byte[result.length - 2];
            System.arraycopy(result, 0, returnValue, 0, result.length - 2);
            return returnValue;
        }
    }

    ///
    /// ECDH key derivation; not supported for this card.
    /// @param publicKey The remote public key to use in the ECDH calculation.
    /// @param keyReference The key reference to identify the private key in the card
    ///
    /// @throws CardException
    /// @throws ServiceException always
    ///
    protected byte[] deriveEcdhKey(final byte[] publicKey, final int keyReference) throws CardException, ServiceException {
        throw new ServiceException("ECDH not implemented yet for Austria e-card.");
    }

    ///
    /// Sends a setup command to tune the card.
    /// @param option Option to set.
    ///
    /// @throws ServiceException
    /// @throws CardException
    ///
    private final void sendSetupCommand(final int option) throws CardException, ServiceException {
        ByteArrayOutputStream basos = new ByteArrayOutputStream();

        // MSE SET command (00 22 41) whose P2 is the template tag passed in.
        basos.write(0x0);
        basos.write(0x22);
        basos.write(0x41);
        basos.write(option);

        int valueLength;
        // The length byte must match what follows: 0xAA writes 3 bytes (80 01 40), and 0xB6 writes
        // 84 03 80 02 00 plus 80 01 04, which is 8.
        if (option == 0xb6) {
            valueLength = 8;
        } else {
            valueLength = 3;
        }
        basos.write(valueLength);
        if (option == 0xaa) {
            basos.write(0x80);
            basos.write(1);
            basos.write(0x40);
        } else {
            basos.write(0x84);
            basos.write(3);
            basos.write(0x80);
            basos.write(2);
            basos.write(0);
            // sendSetupCommand is only called for generation 3, so this branch always runs and the
            // 8-byte length holds.
            if (generation == 3) {
                basos.write(0x80);
                basos.write(1);
                basos.write(0x4);
            }
        }

        byte[] result = transmitApdu(basos.toByteArray());
        int secondLast = result[result.length - 2] & 0xFF;
        int last = result[result.length - 1] & 0xFF;
        if ((secondLast != 0x90) || (last != 0x00)) {
            throw new CardException(result[result.length - 2], result[result.length - 1],ButtonTexts.formatText(13000025, "2"));
        }
    }

    @Override
    public String getProductName() {
        return "e-card Bürgerkarte";
    }

    @Override
    public int getMinPinLength() {
        return 4;
    }

    @Override
    public int getMaxPinLength() {
        return 12;
    }

    @Override
    public int getMinSecretLength() {
        return 4;
    }

    @Override
    public int getMaxSecretLength() {
        return 12;
    }

    @Override
    public void verifyDefaultPin() throws CardException, ServiceException {
        selectApplicationOne();
        // The reader takes both the old and the new PIN of application one through
        // changePinCommand.
        changePinCommand((byte) 0x81);
    }

    public void changePinCommand(byte anotherCommandType) throws CardException, ServiceException {
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x00;
        cmd[1] = (byte) 0x24;
        cmd[2] = (byte) 0x00;
        cmd[3] = anotherCommandType;
        cmd[4] = (byte) 0x10;
        // Two empty 8-byte blocks, each a control byte 0x20 plus 0xFF padding, sit at offsets 5
        // and 13. The reader fills the old digits from 6 and the new ones from 14.
        cmd[5] = (byte) 0x20;

        for (int ii = 6; ii < cmd.length; ii += 1) {
            cmd[ii] = (byte) 0xff;
        }
        cmd[13] = (byte) 0x20;

        byte[] rsp = modifyPinOnPad(cmd, 6, 14, null, (byte) 0x02, 0, 0xC);

        if ((rsp[rsp.length - 2] != (byte) 0x90) || (rsp[rsp.length - 1] != (byte) 0X00)) {
            // 69 83 is not handled separately here and ends in the CardException below.
            if (0x63 == rsp[rsp.length - 2]) {
                int nrAttempts = rsp[rsp.length - 1] & 0xF;
                throw new ServiceException(603, ButtonTexts.formatText(13000017, "" + nrAttempts), nrAttempts);
            } else {
                throw new CardException(rsp[rsp.length - 2], rsp[rsp.length - 1],ButtonTexts.getText(13000018));
            }
        }
    }

    @Override
    public void activateSecret() throws CardException, ServiceException {
        selectApplicationTwo();
        changePinCommand((byte) 0x01);
    }

    @Override
    public void setKeyUnsupported(final byte[] keyReference, final byte[] privKey) throws ServiceException {
        throw new ServiceException(ButtonTexts.getText(13000063));
    }

    @Override
    public void resetUnsupported() throws ServiceException {
        throw new ServiceException(ButtonTexts.getText(13000063));
    }

    @Override
    public boolean isSessionPersistent() {
        return false;
    }

    @Override
    public boolean supportsRetry() {
        return true;
    }

    ///
    /// Parses the card generation from the historical bytes of the ATR.
    /// Generations 3 and 4 are supported.
    ///
    /// @param atr the answer to reset of the card.
    ///
    /// @return the card generation found.
    ///
    /// @throws ServiceException
    ///
    private static int parseGeneration(final byte[] atr)
            throws ServiceException {
        // The low nibble of T0, the second ATR byte, counts the historical bytes, at most 15.
        int historicalBytesLength = atr[1] & 0xf;
        byte[] data = new byte[historicalBytesLength];
        // Assumes exactly one byte follows them at the end of the ATR: with 20 bytes and 10
        // historical bytes, indexes 9 to 18 are copied.
        System.arraycopy(atr, atr.length - historicalBytesLength - 1, data, 0, historicalBytesLength);

        // Index 0 is the category indicator; the compact-TLV objects start after it.
        int i = 1;

        String atrHex = HexEncoder.encode(data);
        while (i < historicalBytesLength) {
            // The high nibble is the tag and the low nibble the value length.
            int tagIdentifier = (data[i] & 0xF0) >> 4;
            int length = data[i] & 0xF;

            if (tagIdentifier == 5) { // issuers data
                if (length == 1) {
                    throw new ServiceException("Austrian e-card generation 2 not supported any more.");
                } else if (length == 2) {
                    // data[i + 1] is the first value byte, so the generation is taken from the
                    // second one.
                    int highByte = data[i + 2] & 0xFF;
                    if (highByte == 3) {
                        return 3; // card is gen 3
                    } else if (highByte == 4) {
                        return 4; // card is gen 4
                    } else {
                        throw new ServiceException("Unsupported generation byte in historical bytes: " + atrHex);
                    }
                } else {
                    throw new ServiceException("Unsupported generation in historical bytes: " + atrHex);
                }
            }

            // A zero length still advances by one, so the loop always ends.
            i += length + 1; // skip to next tag
        }

        throw new ServiceException("Card issuer's data not found in historical bytes: " + atrHex);
    }

}
