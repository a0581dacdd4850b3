package seltato;

import java.io.Serializable;
import java.util.List;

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
}
