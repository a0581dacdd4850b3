/*
 * Interface for objects that supply their names as a String array.
 */
package seltato;

public interface StringArrayProvider {
	
	public String[] getNames();
}
