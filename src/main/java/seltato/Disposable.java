package seltato;

/**
 * A component that holds resources to be released.
 */
public interface Disposable {
}
