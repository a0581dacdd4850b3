package seltato;

/**
 * The texts of the signer's dialogs by their IDs, from {@link ButtonTexts}.
 */
public final class Messages
{
	private Messages()
	{
	}

	public static String message(int id)
	{
		return ButtonTexts.get(id);
	}
}
