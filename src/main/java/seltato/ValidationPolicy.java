/*
 * Declares an empty class with no fields, methods or state.
 */
package seltato;

public class ValidationPolicy {
}
