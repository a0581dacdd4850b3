/*
 * Pairs a document ID with a hash value held as a ByteKey; defAttributes names exactly these two
 * attributes.
 */
package welroren.mobile.portal.bo;

import seltato.ByteKey;
import seltato.Entity;

public class DocHashSig extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long documentId;
	/**
	 * The setter stores the ByteKey as given and the getter returns it with no conversion.
	 */
	private ByteKey hashValue;

	private static final String[] attributeNames = { "documentId", "hashValue" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(Long documentId)
	{
		this.documentId = documentId;
	}

	public ByteKey getHashValue()
	{
		return hashValue;
	}

	public void setHashValue(ByteKey hashValue)
	{
		this.hashValue = hashValue;
	}
}
