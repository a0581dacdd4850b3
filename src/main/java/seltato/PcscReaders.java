/*
 * Holds a Pcsc handle, a context number and a reader-name array as given, with getters for each.
 * hasReaders treats a null or empty array as no readers, while countReaders needs a non-null
 * array.
 */
package seltato;

import welroren.smartcard.pcsc.Pcsc;

class PcscReaders {

	private Pcsc pcsc;
	private long context;
	private String[] readerNames;
	
	public PcscReaders(Pcsc pcsc, long context, String[] readerNames) {
		
		this.pcsc = pcsc;

		this.context = context;
		this.readerNames = readerNames;
		
	}
	
	public boolean hasReaders() {
		return (readerNames != null) && (readerNames.length > 0);
	}
	
	public int countReaders() {
		return this.readerNames.length;
	}
	
	public String[] getReaderNames() {
		return this.readerNames;
	}
	
	public long getContext() {
		return this.context;
	}
	
	public Pcsc getPcsc() {
		return this.pcsc;
	}
}
