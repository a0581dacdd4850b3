package seltato;

/**
 * Reads the parts of a page id, &lt;document id&gt;_&lt;page&gt;.&lt;extension&gt;.
 */
public final class PageIdUtils
{
	private PageIdUtils()
	{
	}

	/** The document id: the id without its extension, up to the last underscore if there is one. */
	public static String getDocumentId(String pageId)
	{
		String name = FileNameUtils.removeExtension(pageId);
		int underscore = name.lastIndexOf('_');
		return underscore > 0 ? name.substring(0, underscore) : name;
	}
}
