package seltato;

/**
 * Empty class with no fields, constructors or methods declared.
 */
public class Placeholder {
}
