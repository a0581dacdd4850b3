/*
 * Serves cryptographic algorithm records over REST. GET returns either one record, chosen by the
 * first path parameter, or a map of all records. POST or PUT updates an algorithm's suitability
 * dates, and DELETE is refused. Each handler checks a session permission before it creates a
 * CryptoAlgDao, and each read stores its result in the inherited data field. getIndexPage later
 * renders that same data field as HTML, and both it and handleGet use isDataProcessRightsChecked()
 * to choose between the single-record form and the list form.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.dave.bo.CryptoAlg;

public class CryptoAlgResource extends AbstractCertHandler {

	/** {@inheritDoc} */
	@Override
	protected void handleGet(RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException
	{
		//  get infos about all cryptographic algorithms or about a single one
		if (isDataProcessRightsChecked()) {
			// When isDataProcessRightsChecked() is true, the request addresses one algorithm, and
			// its id is the first path parameter parsed as a Long.
			Long oid = getPathParamAsLong(0);
			data = loadCryptoAlg(oid, requestContext, connection);
		}
		else {
			// Otherwise every algorithm is loaded into one map.
			data = listCryptoAlgs(requestContext, connection);
		}
	}

	/**
	 * Liefert die Liste aller bekannten Kryptographischen Algorithmen.
	 */
	private final Map<String,Object> listCryptoAlgs(RequestContext requestContext, Connection connection)
		throws SQLException, RestException
	{
		// check permission
		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList", requestContext, connection))
			throw new RestException("User '" + session.getUserName() + "' is not allowed to get list of known cryptographic algorithms.",
						403);
		// Keys are the algorithm ids as strings, so an algorithm with id 12 is stored under "12";
		// each value is the map produced by toMap for that algorithm.
		final Map <String,Object> result = new HashMap<String,Object>();

		CryptoAlgDao dao = new CryptoAlgDao(requestContext, getDaoSettings());
		List<CryptoAlg> bos = dao.findAll(connection);

		// A null list from the DAO yields an empty result map rather than an error.
		if (bos != null) {
			for (CryptoAlg bo : bos)
				result.put(String.valueOf(bo.getId()), toMap(bo));
		}

		return result;
	}

	/**
	 * Liefert die Beschreibung des gewählten Kryptographischen Algorithmus.
	 */
	private final Map<String,Object> loadCryptoAlg(final Long id, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException
	{
		// check permission
		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails", requestContext, connection))
			throw new RestException("User '" + session.getUserName() + "' is not allowed to get details of known cryptographic algorithms.",
									403);
		// This map is returned only when no algorithm has the id, so an unknown id produces an
		// empty map rather than an exception.
		final HashMap<String,Object> result = new HashMap<String,Object>();

		CryptoAlgDao dao = new CryptoAlgDao(requestContext, getDaoSettings());
		CryptoAlg bo = dao.findById(id, connection);

		if (bo != null)
			return toMap(bo);
		else
			return result;
	}

	/**
	 * Aktualisiert die Eignungsfristen eines Kryptographischen Algorithmus.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException
	{
		//	first pathelement  must be ID
		if (!isDataProcessRightsChecked())
			throw wrongParameterCountException();
		
		// The id from the first path segment identifies the algorithm whose dates are updated.
		final Long id = getPathParamAsLong(0);

		final JsonMap jsonParams = getRequestParams().getJsonParams();
		// A change happens only when the JSON body has "update" set to "suitability"; any other
		// body leaves data as it was and writes nothing.
		if ((jsonParams != null) && ("suitability".equals(jsonParams.get("update"))))
		{
			updateSuitability(id, requestContext, connection);
			// A successful update answers with an empty map.
			data = new HashMap<String,Object>();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection)
			throws RestException
	{
		// Algorithms cannot be deleted through this resource.
		throw methodNotAllowedException();
	}

	/**
	 * Aktualisiert die Daten (Eignungsfristen) des Kryptographischen Algorithmus.
	 */
	private final void updateSuitability(Long id, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException
	{
		// check permission
		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm", requestContext, connection))
			throw new RestException("User '" + session.getUserName() + "' is not allowed to update cryptographic algorithm.",
									403);

		// The JSON map is read again here because the caller passes only the id; the caller has
		// already made sure it is non-null.
		final JsonMap jsonParams = getRequestParams().getJsonParams();
		// Collects only the dates that the request supplies, and the three blocks below fill it
		// independently of each other.
		CryptoAlg bo = new CryptoAlg();
		// Becomes true once at least one date has been supplied, so a body with none of the three
		// keys writes nothing.
		boolean gefuellt = false;

		// evidence Value until separat behandeln
		final String evidenceUntil = jsonParams.get("evidenceValueUntil");
		// Each date key is optional, but a value that is present and cannot be parsed aborts the
		// whole update with a 400 before anything is written, even when the other dates were
		// valid.
		if (evidenceUntil != null) {
			Date date;
			try {
				date = parseDate(evidenceUntil);
			}
			catch (ParseException e1) {
				throw new RestException("Could not parse the specified suitability date evidenceValueUntil: " + e1.getMessage(), 400);
			}
			gefuellt = true;
			bo.setEvidenceValueUntil(date);
		}

		// toBeUsedUntil separat behandeln
		final String toBeUsedUntil = jsonParams.get("toBeUsedUntil");
		if (toBeUsedUntil != null) {
			Date date;
			try {
				date = parseDate(toBeUsedUntil);
			}
			catch (ParseException e1) {
				throw new RestException("Could not parse the specified suitability date toBeUsedUntil: " + e1.getMessage(), 400);
			}
			gefuellt = true;
			bo.setToBeUsedUntil(date);
		}
		
		// toBeUsedUntilTrSrv separat behandeln
		final String toBeUsedUntilTrSrv = jsonParams.get("toBeUsedUntilTrSrv");
		if (toBeUsedUntilTrSrv != null) {
			Date date;
			try {
				date = parseDate(toBeUsedUntilTrSrv);
			}
			catch (ParseException e1) {
				throw new RestException("Could not parse the specified suitability date toBeUsedUntilTrSrv: " + e1.getMessage(), 400);
			}
			gefuellt = true;
			bo.setToBeUsedUntilTrSrv(date);
		}
				
		if (gefuellt) {
			CryptoAlgDao dao = new CryptoAlgDao(requestContext, getDaoSettings());
			// The key object carries only the id and is passed to the DAO separately from the new
			// values in bo.
			CryptoAlg key = new CryptoAlg();
			key.setId(id);
							
			// ---- Aenderungen speichern ----
			try {
				dao.update(bo, key, connection);
			}
			catch (DatabaseException e) {
				// Database failures are logged and reported as HTTP 500 with the cause attached.
				Log.error(e, "Could not update the suitability date: " + e.getMessage());
				throw new RestException("Could not update the suitability date: " + e.getMessage(), 500, e);
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected Set<Integer> getAllowedRequestTypes()
		{ return ROLES_134; }

	/** {@inheritDoc} */
	@Override
	public StringBuilder getIndexPage()
	{
		// Uses the same switch as handleGet, so the view matches the shape of data: one
		// algorithm's map, or a map of maps.
		if (isDataProcessRightsChecked())
			return buildDetailView();
		else
			return buildListView();
	}

	/**
	 * Mit dieser Methode wird die Liste aller Kryptographischen Algorithmen im HTML-Format gebaut.
	 */
	private final StringBuilder buildListView()
	{
		// Rows are appended to this list header, and the list-view end pattern closes it.
		final StringBuilder result = buildDataList("cryptoalg");
		final StringBuilder template = loadPattern("pattern/pattern_cryptoalg_listitem.html");

		// create the table rows (ordered by oidstr)
		for (final String nextId: getSortedKeys(data, "oidstr"))
		{
			// get data map
			@SuppressWarnings("unchecked")
			final Map<String,Object> nextData = (Map<String,Object>)data.get(nextId);

			// convert some date fields to date strings (if available)
			final Map<String,String> nextDataTexts = toTemplateParamsWithDefaults(nextData,
					new String[] { "toBeUsedUntilTime", "toBeUsedUntilTrSrvTime", "evidenceValueUntilTime"});

			// fillTemplate works on the builder it is given, so each row fills its own copy and
			// the shared template stays unfilled for the next row.
			final StringBuilder rowText = new StringBuilder(template);
			StringUtils.fillTemplate(rowText, nextDataTexts);

			// append filled template
			result.append(rowText);
		}

		// add end of the page
		result.append(loadPattern("pattern/pattern_listview_end.html"));
		return result;
	}

	/**
	 * Mit dieser Methode wird die Beschreibung des Kryptographischen Algorithmus im HTML-Format gebaut. Diese Methode wird nur aufgerufen, wenn die ID des
	 * Kryptographischen Algorithmus bekannt ist.
	 */
	private final StringBuilder buildDetailView()
	{
		// The detail pattern is filled straight from data, which here holds a single algorithm's
		// fields.
		final StringBuilder html = loadPattern("pattern/pattern_cryptoalg_details.html");
		StringUtils.fillTemplate(html, toTemplateParams(data));
		return html;
	}
}
