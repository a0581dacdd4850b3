package seltato;

/**
 * Names the signature file of a page.
 */
public final class SignatureFileNames
{
	private SignatureFileNames()
	{
	}

	/**
	 * @param mode 0: the page's name with its extension replaced, 1: with the extension appended
	 * @param pdf whether the signature is a PDF with the signature included, which ends in .pdf
	 *        instead of .pkcs7
	 */
	public static String build(String pageId, int mode, boolean pdf, String prefix, String suffix)
	{
		String name = mode == 1 ? pageId : FileNameUtils.removeExtension(pageId);
		return prefix + name + suffix + (pdf ? ".pdf" : ".pkcs7");
	}
}
