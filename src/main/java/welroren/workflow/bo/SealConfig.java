package welroren.workflow.bo;

import seltato.SignatureConfig;

/**
 * A seal configuration of an organization: a sign configuration whose certificate is a seal.
 */
public class SealConfig extends SignatureConfig
{
	private static final long serialVersionUID = 20240101001L;
}
