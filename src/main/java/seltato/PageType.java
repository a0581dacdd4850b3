package seltato;

/**
 * The kind of a page to be signed: a text that the program writes, such as a signature protocol.
 */
public enum PageType
{
	TEXT
}
