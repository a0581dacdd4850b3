/*
 * Declares Element, a public class with no fields or methods of its own.
 */
package seltato;

public class Element {
}
