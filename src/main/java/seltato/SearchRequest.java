package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The -1 numeric defaults and typesOnly true stand until set. A request built here needs a base DN
 * before writing.
 */
public class SearchRequest extends LdapMessage {
	private String baseDn;
	private int scope = -1;
	private int derefAliases = -1;
	private int sizeLimit = -1;
	private int timeLimit = -1;
	private boolean typesOnly = true;
	private LdapFilter filter;
	private List<String> attributes;
	
	public SearchRequest(int messageId, AsnSequence sequence) throws LdapException {
		super(messageId);
		this.readFields(sequence);
	}
	
	public SearchRequest(int messageId) {
		super(messageId);
	}
	
	/**
	 * @return Returns the baseDn.
	 */
	public String getBaseDn() {
		return this.baseDn;
	}
	
	/**
	 * @param baseDn The baseDn to set.
	 */
	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}
	
	/**
	 * @return Returns the scope.
	 */
	public int getScope() {
		return this.scope;
	}
	
	/**
	 * @param scope The scope to set.
	 */
	public void setScope(int scope) {
		this.scope = scope;
	}
	
	/**
	 * @return Returns the derefAliases.
	 */
	public int getDerefAliases() {
		return this.derefAliases;
	}
	
	/**
	 * @param derefAliases The derefAliases to set.
	 */
	public void setDerefAliases(int derefAliases) {
		this.derefAliases = derefAliases;
	}
	
	/**
	 * @return Returns the sizeLimit.
	 */
	public int getSizeLimit() {
		return this.sizeLimit;
	}
	
	/**
	 * @param sizeLimit The sizeLimit to set.
	 */
	public void setSizeLimit(int sizeLimit) {
		this.sizeLimit = sizeLimit;
	}
	
	/**
	 * @return Returns the timeLimit.
	 */
	public int getTimeLimit() {
		return this.timeLimit;
	}
	
	/**
	 * @param timeLimit The timeLimit to set.
	 */
	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}
	
	/**
	 * @return Returns the typesOnly.
	 */
	public boolean isTypesOnly() {
		return this.typesOnly;
	}
	
	/**
	 * @param typesOnly The typesOnly to set.
	 */
	public void setTypesOnly(boolean typesOnly) {
		this.typesOnly = typesOnly;
	}
	
	/**
	 * @return Returns the filter.
	 */
	public LdapFilter getFilter() {
		return this.filter;
	}
	
	/**
	 * @param filter The filter to set.
	 */
	public void setFilter(LdapFilter filter) {
		this.filter = filter;
	}
	
	/**
	 * @return Returns the attributes.
	 */
	public List<String> getAttributes() {
		return this.attributes;
	}
	
	/**
	 * @param attributes The attributes to set.
	 */
	public void setAttributes(List<String> attributes) {
		this.attributes = attributes;
	}
	
	/**
	 * Elements are positional, 0 to 7. A wrong element type surfaces as ClassCastException, not
	 * LdapException.
	 */
	public void readFields(AsnSequence sequence) throws LdapException {
		try {
			//LDAPSearchRequest ::= [APPLICATION 3] SEQUENCE {
			//baseObject      LDAPDN,
			this.baseDn = new String(sequence.getElement(0).getContent(), StandardCharsets.UTF_8);
			//scope           ENUMERATED {
			//   baseObject   (0),
			//   singleLevel  (1),
			//   wholeSubtree (2) },
			this.scope = ((Asn1Integer) sequence.getElement(1)).getValue().intValue();
			//derefAliases    ENUMERATED {
			//   neverDerefAliases   (0),
			//   derefInSearching    (1),
			//   derefFindingBaseObj (2),
			//   alwaysDerefAliases  (3) },
			this.derefAliases = ((Asn1Integer) sequence.getElement(2)).getValue().intValue();
			//sizeLimit       INTEGER (0 .. maxInt),
			this.sizeLimit = ((Asn1Integer) sequence.getElement(3)).getValue().intValue();
			//timeLimit       INTEGER (0 .. maxInt),
			this.timeLimit = ((Asn1Integer) sequence.getElement(4)).getValue().intValue();
			//typesOnly       BOOLEAN,
			this.typesOnly = ((AsnBoolean) sequence.getElement(5)).getValue();
			//filter          Filter,
			this.filter = LdapFilter.fromAsn1((Asn1TaggedObject) sequence.getElement(6));
			//attributes      AttributeDescriptionList }
			this.readAttributes((AsnSequence) sequence.getElement(7));
		} catch (IOException e) {
			throw new LdapException("Fehler beim Empfangen der Anforderung: " + e);
		}
	}
	
	/**
	 * Appends to any existing list, so reading twice accumulates names. On a read error, the
	 * error is logged and rethrown, failing the read.
	 */
	private final void readAttributes(AsnSequence list) throws IOException {
		if (this.attributes == null) {
			this.attributes = new ArrayList<String>();
		}
		try {
			for (int i = 0; i < list.size(); i++) {
				String attribute = new String(list.getElement(i).getContent(), StandardCharsets.UTF_8);
				this.attributes.add(attribute);
				Log.debug("LDAP FILTER found attribute: " + attribute);
			}
		} catch (IOException e) {
			Log.error(e);
			throw e;
		}
	}
	
	/* (non-Javadoc)
	 * @see LdapMessage#encodeProtocolOp()
	 * [APPLICATION 3] SEQUENCE {
	 *   baseObject      LDAPDN,
	 *   scope           ENUMERATED {
	 *     baseObject   (0),
	 *     singleLevel  (1),
	 *     wholeSubtree (2) },
	 *   derefAliases    ENUMERATED {
	 *     neverDerefAliases   (0),
	 *     derefInSearching    (1),
	 *     derefFindingBaseObj (2),
	 *     alwaysDerefAliases  (3) },
	 *   sizeLimit       INTEGER (0 .. maxInt),
	 *   timeLimit       INTEGER (0 .. maxInt),
	 *   typesOnly       BOOLEAN,
	 *   filter          Filter,
	 *   attributes      AttributeDescriptionList }
	 */
	@Override
	protected AsnTaggedElement encodeProtocolOp() throws LdapException {
		try {
			// A null base DN fails below and is rethrown as LdapException by the catch.
			AsnSequence seq = new AsnSequence(true);
			//baseObject      LDAPDN,
			seq.add(new Asn1OctetString(this.getBaseDn().getBytes(StandardCharsets.UTF_8)));
			//scope           ENUMERATED {
			//  baseObject   (0),
			//  singleLevel  (1),
			//  wholeSubtree (2) },
			seq.add(new AsnSmallInteger(BigInteger.valueOf(this.getScope())));
			//derefAliases    ENUMERATED {
			//  neverDerefAliases   (0),
			//  derefInSearching    (1),
			//  derefFindingBaseObj (2),
			//  alwaysDerefAliases  (3) },
			seq.add(new AsnSmallInteger(BigInteger.valueOf(this.getDerefAliases())));
			//sizeLimit       INTEGER (0 .. maxInt),
			seq.add(new Asn1Integer(BigInteger.valueOf(this.getSizeLimit())));
			//timeLimit       INTEGER (0 .. maxInt),
			seq.add(new Asn1Integer(BigInteger.valueOf(this.getTimeLimit())));
			//typesOnly       BOOLEAN
			seq.add(AsnBoolean.valueOf(this.isTypesOnly()));
			//filter          Filter,
			seq.add(this.getFilter());
			//attributes      AttributeDescriptionList
			AsnSequence attributes = new AsnSequence(true);
			List<String> attrs = this.getAttributes();
			// A null attribute list is written as an empty list, which LDAP treats as a request
			// for all user attributes.
			if (attrs != null) {
				for (String attr : attrs) {
					attributes.add(new Asn1OctetString(attr.getBytes(StandardCharsets.UTF_8)));
				}
			}
			seq.add(attributes);
			// even that one is a tagged value!
			return new AsnTaggedElement(seq, 3, true, false, true);
		} catch (Exception e) {
			Log.error(e);
			throw new LdapException("Fehler beim Erzeugen der Suchanfrage: " + e);
		}
	}
}
