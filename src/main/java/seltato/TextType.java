package seltato;

/** The kinds of texts of an organisation's theme: a plain text, or a link with its label. */
public enum TextType {
	TEXT, LINK
}
