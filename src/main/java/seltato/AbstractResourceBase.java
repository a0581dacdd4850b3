package seltato;

/**
 * Base of the portal's resource classes. No member of it is called yet.
 */
public abstract class AbstractResourceBase {
}
