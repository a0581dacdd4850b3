/*
 * Data access for SmartcardActType records, built through the base class's no-argument constructor
 * since none is declared here.
 */
package seltato;

import welroren.ca.certmanage.bo.SmartcardActType;

public class SmartcardActTypeService extends AbstractDao<SmartcardActType> {
    @Override
    protected SmartcardActType create() {
        return new SmartcardActType();
    }
}
