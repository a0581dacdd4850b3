/*
 * Gives access to a server context and a portal context.
 */
package seltato;

public interface SessionHolder {

    public abstract AzureGroupChecker getServerContext();

    public abstract ResultCache getPortalContext();

}
