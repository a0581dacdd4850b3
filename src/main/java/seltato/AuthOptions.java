package seltato;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the app shows the user of an authentication session that confirms a transaction: a title,
 * a description and rows of transaction data.
 */
public class AuthOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final String description;
	private final List<String[]> data;

	public AuthOptions(String title, String description, List<String[]> data) {
		this.title = title;
		this.description = description;
		this.data = data;
	}

	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public List<String[]> getData() { return data; }

	/** Icons and texts per language id (LanguageHandler) and option flags for the app; no requester sets any yet. */
	private final Map<Integer, byte[]> icons = new HashMap<>();
	private final Map<Integer, byte[]> defaultIcons = new HashMap<>();
	private final Map<Integer, String> localizedTexts = new HashMap<>();
	private int optionFlags;

	public byte[] getIcon(int language) { return icons.get(language); }
	public byte[] getDefaultIcon(int language) { return defaultIcons.get(language); }
	public String getLocalizedText(int language) { return localizedTexts.get(language); }
	public int getOptionFlags() { return optionFlags; }
}
