/*
 * Declares an empty final class with no members that cannot be subclassed.
 */
package seltato;

public final class SeltaToConstants {

}
