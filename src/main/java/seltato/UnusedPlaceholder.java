/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package seltato;

public class UnusedPlaceholder
{
}
