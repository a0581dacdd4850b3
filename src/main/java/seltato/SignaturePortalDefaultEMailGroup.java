/*
 * Binds the base class to the signature portal pattern type ids, with group type 3 and fixed
 * names, which the base class uses to find, create and fill this group.
 */
package seltato;

import java.util.Set;

public class SignaturePortalDefaultEMailGroup extends DefaultEMailGroup
{

	public SignaturePortalDefaultEMailGroup(RequestContext context)
	{
		super(context);
	}

	@Override
	protected Set<Integer> getPatternTypeIds()
	{
		return EMailPatternTypeHandler.signaturePortalIds;
	}

	@Override
	protected String getDisplayName()
	{
		return "Signature Portal Default EMail Group";
	}

	@Override
	protected String getGroupName()
	{
		return "SignaturePortalDefaultEMailGroup";
	}

	@Override
	protected int getGroupType()
	{
		return 3;
	}
}
