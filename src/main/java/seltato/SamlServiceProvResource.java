/*
 * Serves REST requests that list, show, create, update and delete SAML service provider records of
 * the caller's organization, and builds the HTML dialogs for them. GET, POST/PUT and DELETE are
 * dispatched on whether the path carries an id, and each operation first checks a named permission
 * through the session and, where a stored provider is involved, that it belongs to the caller's
 * org. Results go into the inherited data map, which the page builders later read to fill the HTML
 * templates; the update path also uses that map to hand a warning flag back to its caller. Changes
 * also rewrite the dependent response-attribute, user-group and authentication-method links, and
 * drop the singleSignOnAvailable session attribute.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SamlAttrFrmtType;
import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secsignid.saml.SamlSpAuthMethod;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;

/**
 * REST resource for SAML service providers; every handler works on the inherited data map, session
 * and request parameters of its base handler.
 */
public class SamlServiceProvResource extends RestRequestHandler2
{
	public SamlServiceProvResource( SecSignWebHandler sSwh )
	{
		super( sSwh );
	}

	/**
	 * With an id as first path parameter the details of that provider are loaded, otherwise the
	 * list of all providers of the org; either way the result replaces data.
	 */
	@Override
	protected void handleGet( final RequestContext req, final Connection con ) throws SQLException, ServiceException, RestException
	{
		if( getPathParamCount() > 0 )
		{
			data = getServiceProviderDetails( getPathParamAsLong( 0 ), req, con );
		}
		else
		{
			data = getServiceProviderList( req, con );
		}
	}

	/**
	 * An id in the path means update, none means create. For updates, data still holds whatever
	 * updateServiceProvider put there before it is replaced, which is how the attribute warning
	 * set deep in that method reaches the response.
	 */
	@Override
	protected void handlePostOrPut( final RequestContext req, final Connection con ) throws RestException
	{
		if( getPathParamCount() > 0 )
		{
			final Map< String, Object > result = updateServiceProvider( getPathParamAsLong( 0 ), req, con );
			// Reads the warning flag before data is overwritten by the result on the next line;
			// reversing these two steps would lose it.
			if( data.get( "warning" ) != null )
				result.put( "warning", Boolean.TRUE );
			data = result;
			// a browser's form post is answered with the service provider's page
			if( serviceContext.isHtmlResponse() )
				data.put( "sendredirect", getRestUrl() );
		}
		else
		{
			data = createServiceProvider( req, con );
		}
	}

	/**
	 * The first path parameter may hold several ids; each is deleted in turn, so an exception on
	 * one id stops the rest while earlier deletions stay done. Without an id the request is
	 * rejected.
	 */
	@Override
	protected void handleDelete( final RequestContext req, final Connection con ) throws SQLException, ServiceException, RestException
	{
		if( getPathParamCount() > 0 )
		{
			Long[] ids = getPathParamLongs( 0 );
			if( null != ids )
			{
				for( Long id : ids )
				{
					deleteServiceProvider( id, req, con );
				}
			}
		}
		else
		{
			throw wrongParameterCountException();
		}
	}

	/**
	 * Updates a SAML service provider and his associated user groups.
	 * 
	 * @param spId,
	 *            ID of the given service provider
	 * @param req,
	 *            currents request context
	 * @param con,
	 *            database connection
	 * @return service provider and user groups within a map object.
	 * @throws RestException
	 */
	private final Map< String, Object > updateServiceProvider( final Long spId, final RequestContext req, final Connection con ) throws RestException
	{
		// Permission is checked before anything is read from the database.
		if( !session.isAllowed( "welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider", req, con ) )
			throw new RestException( "User '" + session.getUserName() + "' is not allowed to update a saml service provider.", 403 );

		try
		{
			SamlServiceProv result;

			// The stored provider's org must equal the caller's org, so one org cannot change
			// another org's provider through a guessed id.
			final SamlServiceProv ownedSp = new SamlServiceProvDao( req, getDataAccess() ).getById( spId, con );
			if( !ownedSp.getOrgId().equals( getOrgId() ) )
				throw new RestException( "User '" + session.getUserName() + "' is not allowed to update a saml service provider of another org.", 403 );

			// Update user groups and/or authentication method
			if( hasParameter( "update" ) && ( hasParameter( "groups" ) || hasParameter( "allowAll" ) || hasParameter( "authMethod" ) ) )
			{
				// Starts with the group names sent in the request; the HashSet drops duplicate
				// names, and in the end this set holds every group that gets a link.
				Set< String > userGroupsToDisable = new HashSet<>( getStringList( "groups" ) );
				// Boolean.valueOf yields false for a missing or non-"true" parameter, so without
				// add=true the sent groups replace the existing ones.
				Boolean addUserGroups = Boolean.valueOf( getParameter( "add" ) );
				// Also false when allowAll is absent, so a request that only sends groups resets
				// the allow-all flag of the provider.
				Boolean allowAllUserGroups = Boolean.valueOf( getParameter( "allowAll" ) );

				SamlSpUserGroupDao samlSpUserGroupDao = new SamlSpUserGroupDao( req, getDataAccess() );
				UserGroupDao userGroupDao = new UserGroupDao( req, getDataAccess() );
				Long orgId = getOrgId();

				// Save user groups that have access in a temp set
				if( addUserGroups )
				{
					// Merge mode: names of the groups already linked are added to the set.
					// Example: linked {Admins}, groups=[Staff], add=true gives {Admins, Staff};
					// without add only {Staff} remains after the rewrite below.
					try
					{
						SamlSPUserGroup searchSUG = new SamlSPUserGroup();
						searchSUG.setSamlServiceProvId( spId );
						List< SamlSPUserGroup > currentSUG = samlSpUserGroupDao.find( searchSUG, con );

						for( SamlSPUserGroup ug : currentSUG )
						{
							userGroupsToDisable.add( userGroupDao.getByIdAndOrg( ug.getUserGroupId(), orgId, con ).getName() );
						}
					}
					catch( ServiceException e )
					{
						Log.error( e, "Cannot get usergroups of saml sp with id '" + spId + "' :" + e.getMessage() );
						throw new RestException( "User groups of saml sp cannot be updated: " + e.getMessage(), 500 );
					}
				}

				// Disable all user groups
				SamlSPUserGroup searchSUG = new SamlSPUserGroup();
				// All existing group links of this provider are deleted first and then rebuilt
				// from the set, which is why the current links had to be read into the set before
				// this point.
				searchSUG.setSamlServiceProvId( spId );

				samlSpUserGroupDao.delete( searchSUG, con );

				// Set the allow-all flag of the service provider
				SamlServiceProv searchSSP = new SamlServiceProv();
				searchSSP.setId( spId );

				// This local data shadows the inherited data field; it only carries the allow-all
				// value for the update.
				SamlServiceProv data = new SamlServiceProv();
				data.setAllUsersAllowed( allowAllUserGroups );

				SamlServiceProvDao serviceProvDao = new SamlServiceProvDao( req, getDataAccess() );
				serviceProvDao.update( data, searchSSP, con );

				// Create SamlSPUserGroup entries for the allowed user groups
				Long ugId;
				// Each name is resolved to an id within the caller's org before its link row is
				// inserted.
				for( String ug : userGroupsToDisable )
				{
					ugId = userGroupDao.getIdByName( ug, orgId, con );

					SamlSPUserGroup sspug = new SamlSPUserGroup();
					sspug.setSamlServiceProvId( spId );
					sspug.setUserGroupId( ugId );

					samlSpUserGroupDao.insert( sspug, con );
				}

				// Set authentication method
				if( hasParameter( "authMethod" ) )
				{
					// Authentication methods are only replaced when the parameter is present, so a
					// pure group update leaves them as they are.
					final SamlAuthMethodDao samlAuthMethodDao = new SamlAuthMethodDao( req, getDataAccess() );
					samlAuthMethodDao.setAuthMethods( spId, getLongList( "authMethod" ), con );
				}
				// In this branch the response carries only the provider id, not its other
				// properties.
				result = new SamlServiceProv();
				result.setId( spId );
			}
			else
			{
				// Full update: every property is read from the form, and missing ones are written
				// as null rather than kept.
				final String name = getParameter( "name" );
				final String issuer = getParameter( "issuer" );
				final String assertUrl = getParameter( "consumerurl" );
				final String relayStateIdpInit = getParameter( "relaystateidp" );
				final String nameIdSrcAttrName = getParameter( "srcattrname" );
				final String audienceRestrict = getParameter( "audiencerestrict" );
				final String authnContextClRef = getParameter( "authncontext" );
				final String hashAlg = getParameter( "hashalg" );
				// Boolean.valueOf never returns null, so rsaPss is false when psspadding is absent
				// or anything other than "true".
				final Boolean rsaPss = Boolean.valueOf( getParameter( "psspadding" ) );
				Long signUnitId = null;
				Long extLdapDir = null;
				Long attrFormatType = null;
				// A missing or non-numeric value makes Long.valueOf throw NumberFormatException,
				// which is swallowed so the id stays null and is listed as missing below; the same
				// holds for the next two ids.
				try
				{
					signUnitId = Long.valueOf( getParameter( "softkey" ) );
				}
				catch( NumberFormatException ex )
				{
				}
				try
				{
					extLdapDir = Long.valueOf( getParameter( "extldapdir" ) );
				}
				catch( NumberFormatException ex )
				{
				}
				try
				{
					attrFormatType = Long.valueOf( getParameter( "attrfrmttype" ) );
				}
				catch( NumberFormatException ex )
				{
				}

				// Collects the property names whose values are null; they are passed to the update
				// through setNullColumns.
				final List< String > missingProperties = new ArrayList<>();
				if( name == null )
					missingProperties.add( "Name" );
				if( issuer == null )
					missingProperties.add( "Issuer" );
				if( assertUrl == null )
					missingProperties.add( "AssertConsumerUrl" );
				if( relayStateIdpInit == null )
					missingProperties.add( "RelayStateIdpInit" );
				if( nameIdSrcAttrName == null )
					missingProperties.add( "NameIdSrcAttrName" );
				if( audienceRestrict == null )
					missingProperties.add( "AudienceRestrict" );
				if( authnContextClRef == null )
					missingProperties.add( "AuthnContextClsRef" );
				if( hashAlg == null )
					missingProperties.add( "HashAlg" );
				if( rsaPss == null )
					missingProperties.add( "RsaPss" );
				if( extLdapDir == null )
					missingProperties.add( "NameIdExtLdapDirId" );
				if( signUnitId == null )
					missingProperties.add( "SignUnitId" );
				if( attrFormatType == null )
					missingProperties.add( "NameIdFormatId" );
				// trg only carries the id and selects the row to update; src carries the new
				// values.
				SamlServiceProv trg = new SamlServiceProv();
				trg.setId( spId );

				// Store data in the database
				final SamlServiceProv src = new SamlServiceProv();
				src.setName( name );
				src.setIssuer( issuer );
				src.setAssertConsumerUrl( assertUrl );
				src.setRelayStateIdpInit( relayStateIdpInit );
				src.setNameIdSrcAttrName( nameIdSrcAttrName );
				src.setAudienceRestrict( audienceRestrict );
				src.setAuthnContextClsRef( authnContextClRef );
				src.setHashAlg( hashAlg );
				src.setRsaPss( rsaPss );
				src.setNameIdFormatId( attrFormatType );
				src.setNameIdExtLdapDirId( extLdapDir );
				src.setSignUnitId( signUnitId );
				src.setNullColumns( missingProperties.toArray( new String[ 0 ] ) );

				final SamlServiceProvDao serviceProvDao = new SamlServiceProvDao( req, getDataAccess() );
				// Updates the row selected by trg with the values of src.
				serviceProvDao.update( src, trg, con );

				// Update SAML response attributes
				final List< Long > samlResponseAttrIds = getLongList( "samlrespattr" );

				// Clean SAML response attributes
				final SamlAttrSrvProvDao attrSrvProvDao = new SamlAttrSrvProvDao( req, getDataAccess() );
				final SamlAttrSrvProv delAttrProv = new SamlAttrSrvProv();
				delAttrProv.setServiceProvId( spId );
				// All attribute links of the provider are deleted and then recreated from the
				// samlrespattr list, so an empty list leaves the provider with no response
				// attributes.
				long i =  attrSrvProvDao.delete( delAttrProv, con );
				Log.info( "Deleted "+i+" entries in table SamlAttrSrvProv." );
				
				// The check only sets the warning in the inherited data map; the requested
				// attributes are inserted below either way.
				if( !areAttributesAllowed( con, req, spId, samlResponseAttrIds.toArray( new Long[ 0 ] ) ) )
				{
					/*
					 * This warning is read by the SAML service provider
					 * dialog to perform some required updates in the GUI.
					 */
					data.put( "warning", Boolean.TRUE );
				}
				
				SamlAttrSrvProv attrProvOut;
				// One link row per requested attribute id, in request order.
				for( Long samlRespAttrId : samlResponseAttrIds )
				{
					attrProvOut = new SamlAttrSrvProv();
					attrProvOut.setRespAttribId( samlRespAttrId );
					attrProvOut.setServiceProvId( spId );

					attrSrvProvDao.insert( attrProvOut, con );
				}
				// The response echoes the submitted values plus the id rather than rereading the
				// row.
				result = src;
				result.setId( spId );
			}
			// Runs only after a successful update in either branch.
			session.removeAttribute( "singleSignOnAvailable" );
			return toMap( result );
		}
		catch( Exception ex )
		{
			// Any failure inside the try is logged and reported as a RestException with status 400
			// and the message of the cause.
			Log.error( ex );
			throw new RestException( "SAML service provider could not be created: " + ex.getMessage(), 400 );
		}
	}

	/**
	 * Deletes the services provider with the given id and all associated
	 * entries in the tables "SamlAttrSrvProv" and "SamlSPUserGroup".
	 * 
	 * @param spId
	 *            ID of the given service provider
	 * @param req
	 *            current request context
	 * @param con
	 *            database connection
	 * @throws RestException
	 */
	private final void deleteServiceProvider( final Long spId, final RequestContext req, final Connection con ) throws ServiceException, SQLException, RestException
	{
		// Permission is checked before the id is looked at.
		if( !session.isAllowed( "welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider", req, con ) )
			throw new RestException( "User '" + session.getUserName() + "' is not allowed to delete a saml service provider.", 403 );
		// Ids below 1000 are refused, so those providers can never be deleted through this method.
		if (spId < 1000)
			throw new RestException( "User '" + session.getUserName() + "' is not allowed to delete a basic known SAML service provider.", 403 );
		// Like the update, deletion requires the stored provider to belong to the caller's org.
		final SamlServiceProv ownedSp = new SamlServiceProvDao( req, getDataAccess() ).getById( spId, con );
		if( !ownedSp.getOrgId().equals( getOrgId() ) )
			throw new RestException( "User '" + session.getUserName() + "' is not allowed to delete a saml service provider of another org.", 403 );

		// 1)
		final SamlAttrSrvProvDao	attrSrvProvDao = new SamlAttrSrvProvDao( req, getDataAccess() );
		// Dependent rows are removed first: attribute links, then user-group links, then
		// authentication-method links, and the provider row last.
		final SamlAttrSrvProv delAttrProv = new SamlAttrSrvProv();
		delAttrProv.setServiceProvId( spId );
		long i =  attrSrvProvDao.delete( delAttrProv, con );
		Log.info( "Deleted "+i+" entries in table SamlAttrSrvProv." );
		
		// 2)
		final SamlSpUserGroupDao spUserGroupDao = new SamlSpUserGroupDao( req, getDataAccess() );
		SamlSPUserGroup samlSpUserGroup = new SamlSPUserGroup();
		samlSpUserGroup.setSamlServiceProvId( spId );
		i =  spUserGroupDao.delete( samlSpUserGroup, con );
		Log.info( "Deleted "+i+" entries in table SamlSPUserGroup." );
		
		// 3)
		final SamlAuthMethodDao samlAuthMethodDao = new SamlAuthMethodDao( req, getDataAccess() );
		// Removes the authentication methods assigned to this provider.
		final SamlSpAuthMethod delAuthMethod = new SamlSpAuthMethod();
		delAuthMethod.setServiceProvId( spId );
		i = samlAuthMethodDao.delete( delAuthMethod, con );
		Log.info( "Deleted "+i+" entries in table SamlSPUserGroup." );
		
		// 4)
		final SamlServiceProvDao servProvDao = new SamlServiceProvDao( req, getDataAccess() );
		final SamlServiceProv delSasp = new SamlServiceProv();
		delSasp.setId( spId );
		// Deleting by id must hit exactly one row; any other count ends in a RestException with
		// status 500 after the dependent rows are already gone.
		i = servProvDao.delete( delSasp, con );
		if( i != 1 )
			throw new RestException( "Deleted "+i+" SAML service provider from database. Should have been exactly 1.", 500 );
		Log.info( "Deleted "+i+" entry in table SamlServiceProv." );
	}
	

	/**
	 * Returns all the configured details of the created saml service provider.
	 * 
	 * @param spId ,
	 *            ID of the created service provider
	 * @param req ,
	 *            current request context
	 * @param con ,
	 *            database connection
	 * @return map object with configured details.
	 * @throws SQLException
	 * @throws ServiceException
	 * @throws RestException
	 * @throws ApiErrorException
	 *             Thrown if the size of the sign unit list is unequal to one.
	 */
	private final Map< String, Object > getServiceProviderDetails( final Long spId, final RequestContext req, final Connection con ) throws SQLException, ServiceException, RestException, ApiErrorException
	{
		// Permission is checked first; the org check follows once the provider row is loaded.
		if( !session.isAllowed( "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails", req, con ) )
			throw new RestException( "User '" + session.getUserName() + "' is not allowed to get the details of saml service provider.", 403 );

		// URL under which the provider can import the identity provider's metadata, built from the
		// server base URL.
		final String idpimporturl = getServerBaseUrl() + "SAML_MetaData";

		// Get user groups
		final SamlSpUserGroupDao samlSpUserGroupDao = new SamlSpUserGroupDao( req, getDataAccess() );
		// The example object with only the provider id set acts as the search filter for its group
		// links.
		SamlSPUserGroup samlSpUserGroup = new SamlSPUserGroup();
		samlSpUserGroup.setSamlServiceProvId( spId );

		// Groups are keyed by name in the map, so two linked groups with the same name would keep
		// only the last one.
		final List< SamlSPUserGroup > userGroups = samlSpUserGroupDao.find( samlSpUserGroup, con );
		Map< String, Object > groups = new HashMap<>();

		if( !userGroups.isEmpty() )
		{
			UserGroup tempUserGroup;
			Map< String, Object > userGroupListItem;
			final UserGroupDao userGroupDao = new UserGroupDao( req, getDataAccess() );
			for( SamlSPUserGroup listItem : userGroups )
			{
				tempUserGroup = userGroupDao.getById( listItem.getUserGroupId(), con );
				userGroupListItem = toMap( tempUserGroup, userGroupDao, null, con );
				groups.put( tempUserGroup.getName(), userGroupListItem );
			}
		}

		// Get activeSamlSP
		final SamlServiceProvDao samlServiceProvDao = new SamlServiceProvDao( req, getDataAccess() );
		final SamlServiceProv samlServiceProvIn = samlServiceProvDao.getById( spId, con );

		// The org check runs before any collected data is returned, including the group-only
		// answer below.
		if( !samlServiceProvIn.getOrgId().equals( getOrgId() ) )
			throw new RestException( "User '" + session.getUserName() + "' is not allowed to get the details of saml service provider of another org.", 403 );

		// With a groups parameter only the group map is returned, not the provider details.
		if( hasParameter( "groups" ) )
			return groups;

		// From here the provider's own properties form the base of the answer, with the group map
		// under "groups".
		final Map< String, Object > result = toMap( samlServiceProvIn );
		result.put( "groups", groups );

		final SamlAuthMethodDao samlAuthMethodDao = new SamlAuthMethodDao( req, getDataAccess() );
		// The map holds one entry per method id, keyed by the id as text, plus the key auth_method
		// with all ids. Example: methods 3 and 7 give keys "3", "7" and auth_method = [3, 7].
		final List< SamlSpAuthMethod > samlAuthMethodList = samlAuthMethodDao.findByServiceProv( spId, con );
		Long authMethodId;
		final Map< String, Object > authMethodMap = new HashMap<>();

		if( !samlAuthMethodList.isEmpty() )
		{
			List< Long > l = new LinkedList<>();
			for( SamlSpAuthMethod curr : samlAuthMethodList )
			{
				authMethodId = curr.getAuthMethodId();
				authMethodMap.put( authMethodId.toString(), LoginType.byId( authMethodId.intValue() ) );
				l.add( authMethodId );
			}
			authMethodMap.put( "auth_method", l.toArray( new Long[ 0 ] ) );
		}

		// With an authMethods parameter only this map is returned; otherwise it is added to the
		// full details.
		if( hasParameter( "authMethods" ) )
			return authMethodMap;
		result.put( "activeAuthMethods", authMethodMap );

		// General server address
		result.put( "idpimporturl", idpimporturl );
		result.put( "serverurl", getServerBaseUrl() );

		// Find SamlAttrSrvProv entries
		final SamlAttrSrvProvDao attrSrvProvDao = new SamlAttrSrvProvDao( req, getDataAccess() );
		final SamlAttrSrvProv searchAttrProv = new SamlAttrSrvProv();
		searchAttrProv.setServiceProvId( spId );
		// An empty result is stored as null, which buildDetailsDialog reads as no assigned
		// attributes.
		final List< SamlAttrSrvProv > aspList = attrSrvProvDao.find( searchAttrProv, con );
		result.put( "samlattrsrvprovids", aspList.isEmpty() ? null : aspList );

		// List all SAML response attributes
		result.put( "personDataTypeMap", SamlRespAttribDialog.loadPersonDataTypes( getOrgId(), con ) );
		// A database error here is only logged; the details are still returned, just without the
		// samlrespattr entry.
		final SamlRespAttribDao respAttribDao = new SamlRespAttribDao( req, getDataAccess() );
		try
		{
			result.put( "samlrespattr", respAttribDao.findByServiceProv( spId, con ) );
		}
		catch( DatabaseException x )
		{
			Log.error( "Could not retrieve the configured SAML response attributes for the SAML service provider with ID " + spId );
			Log.error( x );
		}

		// Get Soft Keystore name
		if( samlServiceProvIn.getSignUnitId() != null )
		{
			// The sign unit is looked up by its id and must match exactly one unit, otherwise
			// ApiErrorException with code 2 is thrown.
			final SigningUnitFactory signingUnitFactory = new SigningUnitFactory( req, null );
			final SoftSignUnit softSignUnit = new SoftSignUnit();
			softSignUnit.setId( samlServiceProvIn.getSignUnitId() );
			List< SoftSignUnit > softSignUnitList = signingUnitFactory.find( softSignUnit, con );
			final int softSignUnitCount = softSignUnitList.size();
			if( 1 != softSignUnitCount )
				throw new ApiErrorException( 2, false, "Found " + softSignUnitCount + " sign units having the ID " + samlServiceProvIn.getSignUnitId() + "." );
			final SoftSignUnit foundSoftSignUnit = softSignUnitList.get( 0 );
			// Shown as name plus id, for example "Key A (ID: 12)".
			result.put( "softkeyname", foundSoftSignUnit.getName() + " (ID: " + foundSoftSignUnit.getId() + ")" );
		}
		else
			result.put( "softkeyname", null );

		// Get extldapdir URL
		if( samlServiceProvIn.getNameIdExtLdapDirId() != null )
		{
			// The directory entry is added both as a map and, separately, as its URL.
			Long extLdapDirId = samlServiceProvIn.getNameIdExtLdapDirId().longValue();

			final ExtLdapDirDao extLdapDirDao = new ExtLdapDirDao( req, getDataAccess() );
			final ExtLdapDir extLdapDirIn = extLdapDirDao.getById( extLdapDirId, con );

			final Map< String, Object > extLdapDirMap = toMap( extLdapDirIn );
			result.put( "extldapdir", extLdapDirMap );
			result.put( "extldapdirurl", extLdapDirIn.getUrl() );
		}
		else
			result.put( "extldapdirurl", null );

		// Get saml attribute format type
		if( samlServiceProvIn.getNameIdFormatId() != null )
		{
			Long attrFrmtTypeId = samlServiceProvIn.getNameIdFormatId().longValue();

			final AttrFrmtTypeDao attrFrmtTypDao = new AttrFrmtTypeDao( req, getDataAccess() );
			final SamlAttrFrmtType attrFrmtTypIn = attrFrmtTypDao.getById( attrFrmtTypeId, con );

			final Map< String, Object > attrFrmtTypMap = toMap( attrFrmtTypIn );
			// The format name is also put into the map under "name" and stored as a separate
			// value.
			attrFrmtTypMap.put( "name", attrFrmtTypIn.getName() );
			result.put( "samlattrfrmt", attrFrmtTypMap );
			result.put( "samlattrfrmtname", attrFrmtTypIn.getName() );
		}
		else
			result.put( "samlattrfrmtname", null );

		// The map ends up in data and feeds the placeholders of the details page.
		return result;
	}

	/**
	 * Creates a saml service provider by checking the users access rights and
	 * reading his http parameters.
	 * 
	 * @param req ,
	 *            current request context
	 * @param con ,
	 *            database connection
	 * @return created service provider within a map object.
	 * @throws RestException
	 */
	private final Map< String, Object > createServiceProvider( final RequestContext req, final Connection con ) throws RestException
	{
		// Creating needs its own permission; the new provider is always put into the caller's org.
		if( !session.isAllowed( "welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", req, con ) )
			throw new RestException( "User '" + session.getUserName() + "' is not allowed to create a saml service provider.", 403 );

		try
		{
			// Optional ids are only parsed when the parameter has text: blank ones stay null,
			// non-numeric text throws a RestException that the catch below turns into status 400.
			final String name = getParameter( "name" );
			final String extldapdir = getParameter( "extldapdir" );
			Long extldapdirId = null;
			if( StringUtils.hasText( extldapdir ) )
				try
				{
					extldapdirId = Long.valueOf( extldapdir );
				}
				catch( NumberFormatException e ){ throw new RestException( "Could not read ext ldap dir: " + e.getMessage(), e ); }

			final String samlattrsrcname = getParameter( "srcattrname" );
			final String samlissuer = getParameter( "issuer" );

			final String consumerurl = getParameter( "consumerurl" );
			final String relaystateidp = getParameter( "relaystateidp" );
			final String audiencerestrict = getParameter( "audiencerestrict" );
			final String authncontext = getParameter( "authncontext" );

			final String softkey = getParameter( "softkey" );
			Long softkeyId = null;

			if( StringUtils.hasText( softkey ) )
				try
				{
					softkeyId = Long.valueOf( softkey );
				}
				catch( NumberFormatException e ){ throw new RestException( "Could not read signunit id: " + e.getMessage(), e ); }

			final String hashalg = getParameter( "hashalg" );
			// False when psspadding is absent or anything other than "true".
			final Boolean rsaPssPadding = Boolean.valueOf( getParameter( "psspadding" ) );
			final String attrfrmttype = getParameter( "attrfrmttype" );
			Long attrfrmttypeId = null;
			if( StringUtils.hasText( attrfrmttype ) )
			{
				try
				{
					attrfrmttypeId = Long.valueOf( attrfrmttype );
				}
				catch( NumberFormatException e ){ throw new RestException( "Could not read attribute format type: " + e.getMessage(), e ); }
			}
			// Unlike the update, no required properties are checked here; missing text parameters
			// are stored as they come.
			SamlServiceProv newSp = new SamlServiceProv();
			newSp.setOrgId( getOrgId() );
			newSp.setName( name );
			newSp.setIssuer( samlissuer );
			newSp.setAssertConsumerUrl( consumerurl );
			newSp.setRelayStateIdpInit( relaystateidp );
			newSp.setNameIdSrcAttrName( samlattrsrcname );
			newSp.setAudienceRestrict( audiencerestrict );
			newSp.setAuthnContextClsRef( authncontext );
			newSp.setHashAlg( hashalg );
			newSp.setRsaPss( rsaPssPadding );
			// A new provider starts without access for all users; groups are granted later through
			// the update path.
			newSp.setAllUsersAllowed( Boolean.valueOf( false ) );
			newSp.setNameIdFormatId( attrfrmttypeId );
			newSp.setNameIdExtLdapDirId( extldapdirId );
			newSp.setSignUnitId( softkeyId );
			final SamlServiceProvDao servProvDao = new SamlServiceProvDao( req, getDataAccess() );
			// The attribute links below use newSp.getId(), so they depend on this insert setting
			// the id of newSp.
			servProvDao.insert( newSp, con );

			// Create SAML attribute - service provider assignments
			final SamlAttrSrvProvDao attrSrvProvDao = new SamlAttrSrvProvDao( req, getDataAccess() );
			// One link row per id in samlrespattr; an absent list creates none.
			for( Long samlAtributeId : getLongList( "samlrespattr" ) )
			{
				SamlAttrSrvProv ssp = new SamlAttrSrvProv();
				ssp.setRespAttribId( samlAtributeId );
				ssp.setServiceProvId( newSp.getId() );
				attrSrvProvDao.insert( ssp, con );
			}
			// Done only after the provider and its attribute links are stored.
			session.removeAttribute( "singleSignOnAvailable" );
			return toMap( newSp );
		}
		catch( Exception ex )
		{
			// Every failure, including bad id parameters, is logged and reported with status 400.
			Log.error( ex );
			throw new RestException( "SAML service provider could not be created: " + ex.getMessage(), 400 );
		}
	}

	/**
	 * Check if attributes are in the allowed LDAP directories contained. The
	 * method take the ids of the ldap directories of the saml service provider,
	 * which are set by the user within the service provider dialog, and
	 * compares its with the ids of the ldap attributes found by the database.
	 * Returns true if all directories of the attributes are in the IDs array of
	 * the ldap directories of the saml service provider contained. Otherwise it
	 * returns false.
	 * 
	 * @param con,
	 *            database connection
	 * @param rc,
	 *            current request context
	 * @param spId,
	 *            ID of the saml service provider
	 * @param samlAttributeIds,
	 *            IDs of all desired SAML attributes
	 * @return true, if all directories of the attributes are in the list. False,
	 *         otherwise.
	 * @throws SQLException,
	 *             if von Verbindungsproblemen mit der Datenbank.
	 * @throws ServiceException
	 */
	private final boolean areAttributesAllowed( final Connection con, final RequestContext rc, final Long spId, Long... samlAttributeIds ) throws SQLException, ServiceException
	{
		// Each requested attribute is loaded by id, so an id without a row fails inside getById.
		SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao( rc, getDataAccess() );
		List< SamlRespAttrib > samlRespAttribs = new LinkedList<>();
		// An empty id array leaves the list empty, and the method then returns true.
		for( Long id : samlAttributeIds )
		{
			samlRespAttribs.add( samlRespAttribDao.getById( id, con ) );
		}

		// Only attributes that point to an LDAP directory matter; attributes served from the
		// server's own data are skipped.
		List< Long > extLdapDirIdsTmp = new LinkedList<>();
		for( SamlRespAttrib sra : samlRespAttribs )
		{
			Long currId = sra.getExtLdapDirId();
			if( currId != null )
				extLdapDirIdsTmp.add( currId );
		}

		// Without any LDAP references there is nothing to restrict.
		if( extLdapDirIdsTmp.isEmpty() )
		{
			// No attribute references an LDAP directory
			return true;
		}

		final Long[] extLdapDirIds = extLdapDirIdsTmp.toArray( new Long[ 0 ] );

		SamlLdapDirDao samlLdapDirDao = new SamlLdapDirDao( rc, getDataAccess() );
		// Directories assigned to this provider are the allowed set.
		Long[] extLdapDirAllowed = samlLdapDirDao.getLdapDirIds( spId, con );

		// When the provider has no directories of its own, the directories of the org's LDAP
		// connectors are used instead.
		if( extLdapDirAllowed == null || extLdapDirAllowed.length < 1 )
		{
			// No LDAP directories assigned to the service provider: use the ones of the org
			ExtLdapDirDao extLdapDirDao = new ExtLdapDirDao( rc, getDataAccess() );
			List< LdapConnector > listExtLdapDir = extLdapDirDao.getConnectors( 9, getOrgId(), con );
			// No connector list means no allowed directory, so any LDAP attribute fails the check.
			if( listExtLdapDir == null )
				return false;

			List< Long > ids = new LinkedList<>();
			for( LdapConnector e : listExtLdapDir )
			{
				ids.add( e.getDirId() );
			}
			// An empty connector list leaves the allowed set empty, and then the final match fails
			// for every required directory.
			extLdapDirAllowed = ids.toArray( new Long[ 0 ] );
		}

		/*
		 * Compare each id of the ldap directory id list gathered from
		 * SamlRespAttrib's with its corresponding id in the ldap directory id
		 * list gathered by the SamlLdapDir's of the current saml service
		 * provider.
		 */
		long[] _extLdapDirIds = Arrays.stream( extLdapDirIds ).filter( Objects::nonNull ).mapToLong( Long::longValue ).toArray();
		// Null entries are dropped from both arrays and the rest unboxed to long so the match
		// compares values.
		long[] _extLdapDirAllowed = Arrays.stream( extLdapDirAllowed ).filter( Objects::nonNull ).mapToLong( Long::longValue ).toArray();

		// Each required directory must occur in the allowed set; repeats do not matter. Example:
		// required [4, 4, 7], allowed [4, 7, 9] gives true; required [4, 8] gives false.
		return Arrays.stream( _extLdapDirIds ).allMatch( req -> Arrays.stream( _extLdapDirAllowed ).anyMatch( allow -> req == allow ) );
	}

	/**
	 * Gets the list of all configured or knwon SAML SP as map objects and
	 * appends the logo and allowed user groups.
	 * 
	 * @param req
	 *            current request context, to get the users of a usergroup
	 * @param con
	 *            data base connection
	 * @return Map object containing all saml service providers
	 * @throws SQLException
	 * @throws ServiceException
	 * @throws RestException
	 */
	protected Map< String, Object > getServiceProviderList( final RequestContext req, final Connection con ) throws RestException, SQLException, ServiceException
	{
		// Lists only the providers of the caller's org, after a permission check.
		if( !session.isAllowed( "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList", req, con ) )
			throw new RestException( "User '" + session.getUserName() + "' is not allowed to get list of saml service provider.", 403 );

		// Keys are the provider ids as text, each mapped to the provider's properties plus logo
		// and allowedgroups.
		Map< String, Object > resultMap = new HashMap<>();
		final SamlServiceProvDao samlServiceProvDao = new SamlServiceProvDao( req, getDataAccess() );
		final SamlServiceProv serviceProvIdsIn = new SamlServiceProv();
		serviceProvIdsIn.setOrgId( getOrgId() );
		

		final List< SamlServiceProv > servProvList = samlServiceProvDao.find( serviceProvIdsIn, con );

		if( !servProvList.isEmpty() )
		{
			final SamlSpUserGroupDao samlSpUserGroupDao = new SamlSpUserGroupDao( req, getDataAccess() );
			for( SamlServiceProv serviceProv : servProvList )
			{
				Map< String, Object > spMap = toMap( serviceProv );

				// The logo entry is null when no logo id is set, otherwise the loaded image as a
				// map.
				spMap.put( "logo", serviceProv.getLogoId() == null ? null : toMap( new SignatureImageService( req, getDataAccess() ).getSignatureImage( serviceProv.getLogoId(), con ) ) );

				StringBuilder allowedGroups;
				// First: Check if all groups are allowed
				if( serviceProv.getAllUsersAllowed() )
				{
					// With allow-all set, the text starts with a translated label; group names are
					// appended directly after it.
					allowedGroups = new StringBuilder( translate( "60000201" ) );
				}
				else
				{
					allowedGroups = new StringBuilder();
				}

				// Second: Check the usergroups
				final SamlSPUserGroup samlSpUserGroup = new SamlSPUserGroup();
				samlSpUserGroup.setSamlServiceProvId( serviceProv.getId() );

				// The group links are read per provider, one query each.
				final List< SamlSPUserGroup > userGroups = samlSpUserGroupDao.find( samlSpUserGroup, con );

				if( !userGroups.isEmpty() )
				{
					final UserGroupDao userGroupDao = new UserGroupDao( req, getDataAccess() );
					for( SamlSPUserGroup ug : userGroups )
					{
						// Each name is followed by a comma and a space. Example: Admins and Staff
						// give "Admins, Staff, ", trimmed below to "Admins, Staff".
						allowedGroups.append( userGroupDao.getById( ug.getUserGroupId(), con ).getName() ).append( ", " );
					}
					// Only runs when at least one group was appended, so the length is at least 2
					// here.
					allowedGroups.delete( allowedGroups.length() - 2, allowedGroups.length() ); // remove
																								// last
																								// ","
																								// and
																								// whitespace
				}

				// A StringBuilder is stored, not a String; with no groups and no allow-all it is
				// empty.
				spMap.put( "allowedgroups", allowedGroups );

				resultMap.put( String.valueOf( serviceProv.getId() ), spMap );
			}
		}

		return resultMap;
	}

	/**
	 * The request types accepted by this resource come from the shared constant set.
	 */
	@Override
	protected Set< Integer > getAllowedRequestTypes()
	{
		return ROLES_1345;
	}

	/**
	 * Without a path id the create dialog with the provider list is shown, with an id the details
	 * page of that provider.
	 */
	@Override
	public StringBuilder getIndexPage()
	{

		if( getPathParamCount() < 1 )
		{
			return buildCreateDialog();
		}
		else
		{
			return buildDetailsDialog();
		}
	}

	/**
	 * Builds the details dialog.
	 * 
	 * @return a {@link StringBuilder} containing all the details of the SAML service provider.
	 */
	private final StringBuilder buildDetailsDialog()
	{
		// The attribute and create/update dialog templates come first, then the details page; all
		// are filled from data.
		StringBuilder builder = loadPattern( "pattern/pattern_saml_servprov_dialog_create_samlrespattr.html" );
		builder.append( loadPattern( "pattern/pattern_saml_servprov_dialog_create_update.html" ) );
		builder.append( loadPattern( "pattern/pattern_saml_servprov_details.html" ) );
		// Template placeholders are taken from data first and then extended or overridden below.
		Map< String, String > resultMap = toTemplateParams( data );

		@SuppressWarnings( "unchecked" )
		List< SamlAttrSrvProv > samlAttrSrvProvList = ( List< SamlAttrSrvProv > ) data.get( "samlattrsrvprovids" );
		// Holds the ids of the assigned response attributes; stays empty when none are assigned.
		Long[] ids = new Long[ 0 ];
		if( samlAttrSrvProvList != null )
		{
			ids = new Long[ samlAttrSrvProvList.size() ];
			int counter = 0;
			for( SamlAttrSrvProv e : samlAttrSrvProvList )
			{
				ids[ counter++ ] = e.getRespAttribId();
			}
		}
		// Two formats of the same ids: Arrays.toString gives "[3, 5]", the join gives "3,5".
		resultMap.put( "%samlattrsrvprovids%", Arrays.toString( ids ) );
		// the update forms show the stored attributes, padding, groups and access to all users
		resultMap.put( "%samlattrsrvprovidlist%", StringUtils.join( Arrays.asList( ids ), "," ) );
		// The pass padding box is checked only when the value stored under psspadding is the text
		// "on".
		resultMap.put( "%psspaddingactive%", "on".equals( data.get( "psspadding" ) ) ? "checked" : "" );
		// Any non-null value checks the all-users box, so it relies on the value being absent when
		// access is not open to all.
		resultMap.put( "%allusersallowedactive%", data.get( "allusersallowed" ) != null ? "checked" : "" );
		
		
		// Expects the array put there by getServiceProviderDetails; it is absent when loading
		// failed there, and then no list is built.
		SamlRespAttrib[] samlRespAttribs = ( SamlRespAttrib[] ) data.get( "samlrespattr" );
		StringBuilder listItems = new StringBuilder();

		@SuppressWarnings("unchecked")
		Map< Long, PersonDataType > personDataTypeMap = (Map< Long, PersonDataType >) data.get( "personDataTypeMap" );
		// A missing map is only logged; attributes based on person data then show an empty name.
		if( null == personDataTypeMap )
			Log.warn( "personDataTypeMap is null. Will not be able to resolve the description of ExtPersonData entries of this person in the SAML service provider details." );

		if( samlRespAttribs != null )
		{
			// Translated prefix used before the source of each attribute.
			final String persPre = translate( "50011149" );
			listItems.append( "<ul>" );
			for( SamlRespAttrib e : samlRespAttribs )
			{
				listItems.append( "<li>" );
				String attrName;
				// The shown name comes from the person data type's description if one is set,
				// otherwise from the label, otherwise from the source attribute name.
				final Long personDataTypeId = e.getSrcPersDataTypeId();
				if( null != personDataTypeId )
				{
					final PersonDataType pdt = ( null == personDataTypeMap ? null : personDataTypeMap.get( personDataTypeId ) );
					if( null != pdt )
						attrName = pdt.getDescription();
					else
					{
						attrName = null;
						Log.error( "Cannot find the PersonDataType " + personDataTypeId + " referenced by the SamlRespAttrib " + e.getId() + " to fill the SAML service provider dialog." );
					}
				}
				else if( e.getLabel() != null )
					attrName = e.getLabel();
				else
					attrName = e.getSourceAttrName();
				// The name is HTML-escaped before it goes into the page; null becomes an empty
				// string.
				attrName = ( attrName != null ? StringUtils.escapeHtml( attrName ) : "" );
				// Attributes without an LDAP directory are shown as coming from the SecSign ID
				// Server, the others with the directory id.
				if( e.getExtLdapDirId() == null )
					listItems.append( attrName ).append( " : " ).append( persPre ).append( " SecSign ID Server" );
				else
					listItems.append( attrName ).append( " : " ).append( persPre ).append( " LDAP " ).append( e.getExtLdapDirId() );
				final String samlAttrName = e.getName();
				// The SAML attribute name is escaped too, and shown as "null" when absent.
				listItems.append( " (" ).append( samlAttrName != null ? StringUtils.escapeHtml( samlAttrName ) : "null" ).append( ")" );
				listItems.append( "</li>" );
			}
			listItems.append( "</ul>" );
		}

		@SuppressWarnings( "unchecked" )
		Map< String, Object > groupItemMap = ( Map< String, Object > ) data.get( "groups" );

		// The group list and the comma-joined group names are built from the groups map; with no
		// map the names are empty.
		StringBuilder groupItems = buildGroupsList( groupItemMap );
		resultMap.put( "%groupnames%", groupItemMap == null ? "" : StringUtils.join( groupItemMap.keySet(), "," ) );
		Map< String, String > samlTemplateMap = new HashMap<>();
		samlTemplateMap.put( "%samlrespattr%", listItems.toString() );
		samlTemplateMap.put( "%groupsitem%", groupItems.toString() );

		// The two HTML fragments are put in first, then all remaining placeholders from resultMap.
		StringUtils.replacePlaceholders( builder, samlTemplateMap, false );
		StringUtils.replaceAllPlaceholders( builder, resultMap );

		return builder;
	}

	/**
	 * Builds the create dialog.
	 * 
	 * @return a {@link StringBuilder} containing the create dialog and the list of SAML service providers.
	 */
	private final StringBuilder buildCreateDialog()
	{
		// Same dialog templates as the details page, followed by the overview list built from
		// data.
		StringBuilder builder = loadPattern( "pattern/pattern_saml_servprov_dialog_create_samlrespattr.html" );
		builder.append( loadPattern( "pattern/pattern_saml_servprov_dialog_create_update.html" ) );
		builder.append( buildOverviewList( data, "saml_servprov", true ) );
		return builder;
	}
	
	/**
	 * Picks a provider type from name keywords, case-insensitive; checks run in order and the
	 * first hit wins, so "AWS on Azure" gives "amazon" and "Jira Confluence" gives "confluence".
	 * Names matching nothing give "secsign"; a null name throws NullPointerException.
	 */
	public static String detectProviderType (final String spName){
		final String lowerCaseSpName = spName.toLowerCase();
		if (lowerCaseSpName.contains("aws") || lowerCaseSpName.contains("amazon"))
			return "amazon";
		if (lowerCaseSpName.contains("microsoft") || lowerCaseSpName.contains("azure"))
			return "microsoft";
		if(lowerCaseSpName.contains("confluence"))
			return "confluence";
		if(lowerCaseSpName.contains("jira"))
			return "jira";
		if(lowerCaseSpName.contains("docusign"))
			return "docusign";
		if(lowerCaseSpName.contains("nextcloud"))
			return "nextcloud";
		if(lowerCaseSpName.contains("github"))
			return "github";
		if(lowerCaseSpName.contains("salesforce"))
			return "salesforce";
		return "secsign";
	}
}
