/*
 * Concrete subclass with no members, which makes the abstract request and mail helpers
 * instantiable.
 */
package seltato;

public class MobileApiClient extends AbstractMobileApi {

}
