package seltato;

/**
 * D-Trust card V5.1 M100
 */
public class DTrustV51M100Card extends DTrustV51V54MultiCard {

    // number of counted key usages, at most 100
    private int keyUsageCount;

    /**
     * Constructor for a new D-Trust card V5.1 M100
     *
     * @param cmdTransmitter the command transmitter
     * @param pinProvider the provider of the CAN
     * @param seal if the card is a seal card
     */
    protected DTrustV51M100Card(final CommandTransmitter cmdTransmitter, final PinProvider pinProvider, final boolean seal) throws CardException, ServiceException {
        super(cmdTransmitter, pinProvider, seal);
        // The field counts uses, not what is left. Starting at 100 means no verified use is
        // allowed until startPaceAndChange or setKey sets it to 0.
        keyUsageCount = 100;
    }

    @Override
    public void startPaceAndChange(byte[] pinCAN) throws CardException, ServiceException {
        keyUsageCount = 0;
        // The count is cleared before the parent call, so it stays 0 even if that call throws.
        super.startPaceAndChange(pinCAN);
    }

    @Override
    public void setKey(final CardKey key) throws CardException, ServiceException {
        keyUsageCount = 0;
        super.setKey(key);
    }

    @Override
    public void reset() throws CardException, ServiceException {
        // After reset, getMaxLength is 0 and verified calls throw until the next setKey or
        // startPaceAndChange.
        keyUsageCount = 100;
        super.reset();
    }

    @Override
    protected byte[] decryptWithCounter(final byte[] input, final int componentSize, final boolean unwrap,
                                        final AbstractCardReader.PinPath pp, final int rsaKeyRef, final boolean verified) throws CardException, ServiceException {

        // Only verified calls count. The count is raised before the parent call, so a failing
        // operation still uses one. Example: at 99 one more call passes, and getMaxLength then
        // returns 0.
        if (verified) {
            if (keyUsageCount >= 100) {
                throw new ServiceException(ButtonTexts.getText(12000014, "100"));
            }
            keyUsageCount++;
        }

        return super.decryptWithCounter(input, componentSize, unwrap, pp, rsaKeyRef, verified);
    }

    /**
     * Get the maximum remaining number of uses for a key
     *
     * @return the remaining number of uses
     */
    @Override
    public int getMaxLength() {
        return 100 - keyUsageCount;
    }

    /**
     * Get a description for this card
     *
     * @return a description
     */
    @Override
    public String getDescription() {
        return "D-Trust card V5.1 M100";
    }
}
