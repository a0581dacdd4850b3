package seltato;

/**
 * A managed component combines the lifecycle and the dispose interfaces.
 */
public interface ManagedComponent extends Lifecycle, Disposable {

}
