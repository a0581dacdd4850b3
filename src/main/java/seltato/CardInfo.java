/*
 * Read-only holder of a card's id, type string and atr byte array.
 */
package seltato;

public class CardInfo {

	private String cardId;
	private String cardType;
	private byte[] atr;
	
	public String getCardType() {
		return cardType;
	}
	public String getCardId() {
		return cardId;
	}
	public byte[] getAtr() {
		return atr;
	}
	
}
