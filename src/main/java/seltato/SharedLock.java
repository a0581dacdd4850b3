/*
 * Holds a single private static lock object and exposes nothing else.
 */
package seltato;

public class SharedLock {
	
	private static Object lock = new Object();

}
