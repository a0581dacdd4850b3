package seltato;

/**
 * Stub for portal resource. No functions implemented here.
 *
 */
public class PortalResourceStub extends AbstractResourceBase {

}
