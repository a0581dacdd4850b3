/*
 * Declares an empty listener type that has no methods at all.
 */
package seltato;

public interface SignerStatusListener{
}
