/*
 * Holds the settings of one identification provider and the identification methods it offers,
 * stored as integer codes. The constructor maps each method name through getMethodCode and rejects
 * the whole provider on any unknown name, so the set only ever holds VIDEO, ESIGN or BANK, which
 * getMethodName maps back to text.
 */
package seltato;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * a description of a Swisscom identification provider
 */
public class IdentificationProvider{
	
	private String issuer;
	private boolean eIDAS, qes ,offline, realtime, webflow;
	private String defaultLocale;
	/**
	 * Insertion-ordered set: a repeated method name is stored once, and codes keep the order they
	 * were first given.
	 */
	private LinkedHashSet<Integer> methods;
	
	
	public IdentificationProvider(
			String issuer, 
			boolean eIDAS,
			boolean qes,
			String[] methods,
			boolean offline,
			boolean realtime,
			boolean webflow,
			String defaultLocale) 
	throws ParseException{
		this.issuer = issuer;
		this.eIDAS = eIDAS;
		this.qes = qes;
		this.offline = offline;
		this.realtime = realtime;
		this.webflow = webflow;
		this.defaultLocale = defaultLocale;
		this.methods = new LinkedHashSet<>();
		// A null methods array makes this loop throw NullPointerException.
		for(String method : methods) {
			Integer methodCode = getMethodCode(method);
			if(methodCode == null)
				throw new ParseException("Swisscom identification provider " + issuer + " uses the unknown method " + method, 0);
			else
				this.methods.add(methodCode);
		}
	}


	public String getIssuer() {
		return issuer;
	}

	public boolean supportsMethod(Integer method) {
		return method == null ? false : methods.contains(method);
	}
	
	public static String getMethodName(int method) {
		switch(method) {
		case IdentificationProvider.VIDEO: return "video";
		case IdentificationProvider.ESIGN: return "eSign";
		case IdentificationProvider.BANK: return "bank";
		default: return null;
		}
	}
	
	public static Integer getMethodCode(String method ) {
		// The match is case-sensitive, so "Video" gives null; a null argument makes the string
		// switch throw NullPointerException.
		switch(method) {
		case "video": return VIDEO;
		case "eSign": return ESIGN;
		case "bank": return BANK;
		default: return null;
		}
	}
	
	@Override
	public String toString() {
		// Collections.singletonList wraps the whole set, so the codes VIDEO and BANK print as [[1,
		// 3]].
		return 
				" issuer=" + issuer +
				", defaultLocale=" + defaultLocale +
				", eIDAS=" + eIDAS +
				", QES=" + qes +
				", method=" + Collections.singletonList(methods) +
				", webflow=" + webflow +
				", realtime=" + realtime +
				", offline=" + offline;
	}
	
	public final static int VIDEO = 1;
	public final static int ESIGN = 2;
	public final static int BANK = 3;
}
