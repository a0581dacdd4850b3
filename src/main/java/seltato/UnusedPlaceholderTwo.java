/*
 * Declares an empty public class with no members beyond the implicit default constructor.
 */
package seltato;

public class UnusedPlaceholderTwo
{
}
