/*
 * Adapts a CardReader to CommandTransformer: each transform call hands the command and idAppId
 * byte straight to the reader's transformCommand.
 */
package seltato;

class CardReaderCommandTransformer implements CommandTransformer {

	private CardReader delegate;
	
	protected CardReaderCommandTransformer(CardReader delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public byte[] transform(byte[] command, byte idAppId) throws SmartCardException {
		return delegate.transformCommand(command, idAppId);
	}

}
