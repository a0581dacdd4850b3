package seltato;

/**
 * A component with a life cycle of its own.
 */
public interface Lifecycle {
}
