package seltato;

///
/// Interface for secure channel communications of smart cards.
///
public interface SecureChannel {

    ///
    /// Opens a secure channel to the card by authenticating with the given
    /// keys for encryption and message authentication codes (MAC).
    ///
    /// @param keyEnc Encryption key
    /// @param keyMac Message authentication codes (MAC) key
    /// @throws CardException
    /// @throws ServiceException
    ///
    public void openChannel(final byte[] keyEnc, final byte[] keyMac)
            throws CardException, ServiceException;

    ///
    /// Closes the secure channel to the card again.
    ///
    /// @throws CardException
    /// @throws ServiceException
    ///
    public void closeChannel() throws CardException, ServiceException;

    ///
    /// Opens a session with the two given values.
    ///
    /// @throws ServiceException
    /// @throws CardException
    ///
    public void openSession(byte[] data, byte[] data1) throws CardException, ServiceException;

    ///
    /// Closes the session again.
    ///
    /// @throws ServiceException
    /// @throws CardException
    ///
    public void closeSession() throws CardException, ServiceException;

    ///
    /// Info about current message
    ///
    public int getMessageInfo();

    ///
    /// returns the key length of the encryption key in bits
    ///
    /// @return key length
    ///
    public int getEncryptionKeyLength();

    ///
    /// returns the key length of the MAC key in bits
    ///
    /// @return key length
    ///
    public int getMacKeyLength();

    ///
    /// Returns the optimum packet size possible for the current channel.
    ///
    /// @return optimum packet size
    ///
    public int getOptimumPacketSize();

    ///
    /// Returns, if the secure channel is in persistent mode or not.
    ///
    /// @return true, if persistent, else false
    ///
    public boolean isPersistent();

}
