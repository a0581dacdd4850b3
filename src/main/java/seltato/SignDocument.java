package seltato;

import java.io.File;

/**
 * A document to be signed: its pages and the directory that its signature files go to.
 */
public interface SignDocument
{
	File getDirectory();

	DocumentPage[] getPages();
}
