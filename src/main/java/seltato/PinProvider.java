package seltato;

/**
 * Gives the CAN of a card (asked from the user or remembered) and forgets it when it failed.
 */
public interface PinProvider
{
	String getCan(String tokenId) throws ServiceException;

	void clearCan(String tokenId);
}
