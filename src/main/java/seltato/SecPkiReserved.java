/*
 * Public class in package seltato that declares no fields or methods.
 */
package seltato;

public class SecPkiReserved {

}
