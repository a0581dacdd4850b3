package seltato;

/**
 * The content of a loaded file or resource.
 */
public interface LoadedResource {

	/** @return the bytes of the content */
	byte[] getBody();
}
