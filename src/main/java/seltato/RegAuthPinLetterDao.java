package seltato;

import welroren.ca.certmanage.bo.RegAuthPinLetter;

/**
 * Data access for the PIN letters of registration authorities.
 */
public class RegAuthPinLetterDao extends AbstractDao<RegAuthPinLetter> {

	public RegAuthPinLetterDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected RegAuthPinLetter create() {
		return new RegAuthPinLetter();
	}
}
