package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.EmailInbox;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowStep;

public class WorkflowTemplateRest extends AbstractSingleResource
{

	@Override
 	protected Set<Integer> getAllowedRequestTypes()
 	{
 		return ROLES_1345;
 	}



	/**
	 *  Executes a GET request that retrieves workflow or workflow templates, depending on the URL parameters, and stores
	 *  them in {@link #data} to be returned to the client.
	 *
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @throws SQLException
	 *  @throws ServiceException
	 *  @throws RestException
	 */
	@Override
	protected void handleGet( RequestContext requestContext, Connection connection )  throws SQLException, ServiceException, RestException
	{
		if( getPathParamCount() == 1 )
		{
			if( hasRequestParams( new String[] { "Context" } ) )
				data = getTemplatesByContext( (String) null, requestContext, connection );
			else
				data = getTemplateDetails(    getPathParamLongs(0), requestContext, connection );
		}
 		else if( getPathParamCount() == 2 )
 		{
 	 		final String type = getPathParam(0);
 	 		if( "Name".equalsIgnoreCase( type ) )
				data = searchTemplates( getPathParam(1), requestContext, connection );
 	 		else if( "Context".equalsIgnoreCase( type) )
 				data = getTemplatesByContext( getPathParam(1), requestContext, connection );
 			else
 			{
 	 			final Long userId = getPathParamAsLong( 1 );  // User rights parameter (Creator, Editor, User)
 	 			final String[] userRights = StringUtils.split( type, new char[] { ' ', '+' } );
 				if( userRights == null || userRights.length < 1 )
 					throw unknownParameterException();

 				for( final String right : userRights )
 				{
 					if( "Creator".equalsIgnoreCase( right) )
 						data.putAll( getCreatedTemplates( userId, requestContext, connection ) );
 		 			else if( "Editor".equalsIgnoreCase( right) )
 		 				data.putAll( getEditedTemplates( userId, requestContext, connection ) );
 		 			else if( "User".equalsIgnoreCase( right) )
 		 				data.putAll( getAccessibleTemplates( userId, requestContext, connection ) );
 		 			else
 		 				throw unknownParameterException();
 				}
 			}
 		}
 		else if( getPathParamCount() == 0 )
 			data = getAllTemplates( requestContext, connection );
 		else
 	 		throw wrongParameterCountException();

		if( data.size() > 1 )
		{
			final String displayedField = "DateCreated";
			final Map<String,Object> sortedResult = new LinkedHashMap<String,Object>();
			for( final String key : getSortedKeys( data, displayedField.toLowerCase() ) )
				sortedResult.put( key, data.get(key) );
			data = sortedResult;
		}
 	}



	/**
	 *  Executes a POST request that updates an already existing workflow template or workflow, or creates a new workflow template
	 *  or workflow and stores it details in {@link #data} to be returned to the client.
	 *
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @throws SQLException
	 *  @throws ServiceException
	 *  @throws RestException
	 */
	@Override
	protected void handlePostOrPut( RequestContext requestContext, Connection connection )  throws SQLException, ServiceException, RestException
	{
		if( getPathParamCount() > 0 )
			data = updateTemplate( getPathParamAsLong(0), requestContext, connection );
		else if( hasParameter( "order") )
			updateTemplateOrder( getLongList( "order"), requestContext, connection );
		else
			data = createTemplate( requestContext, connection );
	}



	/**
	 *  Executes a DELETE request that deletes one or more workflow templates. The IDs of the templates to be deleted
	 *  must be submitted in form of a REST URL parameter in the URL.
	 *
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @throws SQLException
	 *  @throws ServiceException
	 *  @throws RestException
	 */
	@Override
	protected void handleDelete( RequestContext requestContext, Connection connection )  throws SQLException, ServiceException, RestException
	{
		if( getPathParamCount() > 0 )
		{
			final Long[] ids = getPathParamLongs( 0 );

			if( ids == null )
				throw new RestException( "Could not get IDs from url parameter in REST url '" + getRestUrl() + "'.", 400 );

			deleteTemplates( ids, requestContext, connection );
		}
		else
			throw wrongParameterCountException();
	}



	private final Map<String,Object> getTemplateDetails( Long[] ids, RequestContext requestContext, Connection connection )  throws SQLException, ServiceException, RestException
	{
		if( ids == null || ids.length < 1)
		 	return Collections.emptyMap();

		if( ids.length == 1 )
		{
			final Long id = ids[0];
			checkDataAccessRight( id, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", true, true, false, requestContext, connection );  // check if the current user has view permission for this template

			final Workflow template = getWorkflow( id, requestContext, connection );
			return toMap( template );  // get the signature portal template with the given ID and describe it for the REST API
		}

		final Map<String,Object> result = new HashMap<String,Object>();
		for( final Long id : ids )
		{						
			checkDataAccessRight( id, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", true, true, false, requestContext, connection );  // check if the current user has view permission for this workflow

			final Workflow template = getWorkflow( id, requestContext, connection );
			result.put( String.valueOf( id ), toMap( template ) );  // get the workflow template with the given ID and describe it for the REST API
		}

		return result;
	}



	/**
	 *  Deletes the workflow templates with the specified IDs.
	 *
	 *  @param ids             the IDs of the workflow templates to be deleted
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @throws ServiceException
	 *  @throws SQLException
	 *  @throws RestException
	 */
	private final void deleteTemplates( Long[] ids, RequestContext requestContext, Connection connection )  throws ServiceException, SQLException, RestException
	{
		if( ids == null )
	 		return;
		final boolean checkEdit = true;
		final boolean checkCreate = false;
		final boolean checkOwner = true;

		final Long userId = getOrgId();
		final WorkflowDao dao = new WorkflowDao( requestContext, getDaoSettings() );

		for( final Long id : ids )
		{
			checkDataAccessRight( id, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate", checkEdit || checkOwner, checkCreate, false, requestContext, connection );  // check if the current user has edit permission for this workflow
			dao.markDeleted( id, userId, connection );
		}

		connection.commit();
	}



	/**
	 *  Returns the list of all templates of the current user.
	 *
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @throws SQLException
	 *  @throws ServiceException
	 *  @throws RestException
	 */
	private final Map<String,Object> getAllTemplates( RequestContext requestContext, Connection connection )  throws SQLException, ServiceException, RestException
	{
		// check if the current user has the permission to get the list of all templates
		checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", requestContext, connection );

		final Map<String,Object> result = new HashMap<String,Object>();

		final WorkflowDao dao = new WorkflowDao( requestContext, getDaoSettings() );
		final Workflow search = new Workflow();
		search.setOrgId( getOrgId() );
		search.setTemplate( true );  // get signature templates only
		search.setDeleted( false );  // exclude deleted templates

		final Collection<Workflow> templates = dao.search( search, connection );
		for( final Workflow template : templates )
			result.put( String.valueOf( template.getId() ), toMap( template ) );

		return result;
	}



	/**
	 *  Gets the templates for the logged-in user with the specified context, but without
	 *  any filters set. Templates are sorted by context index
	 *
	 *  @param contextName     the name of the context of the requested templates; if empty, the templates of all contexts are returned
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @return                the templates of a context
	 *  @throws ServiceException
	 *  @throws SQLException
	 *  @throws RestException
	 */
	private final Map<String,Object> getTemplatesByContext( String contextName, RequestContext requestContext, Connection connection )  throws SQLException, ServiceException, RestException
	{
		// check if the current user has the permission to get the list of all templates
		checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", requestContext, connection );

		final Map<String,Object> result = new LinkedHashMap<String,Object>();

		final WorkflowDao dao = new WorkflowDao( requestContext, getDaoSettings() );
		final Workflow search = new Workflow();
		search.setOrgId( getOrgId() );
		search.setOrderBy( "wrkflContextIndex ASC" );
		search.setTemplate( true );  // get signature templates only
		search.setDeleted( false );  // exclude deleted templates

		if( StringUtils.isEmpty( contextName ) )  // get templates of all contexts
			search.setNotNullFields( new String[] { "WorkflowContextId" } );
		else  // get templates of the context with the specified name
		{
			final WorkflowContext context = findContext( contextName, requestContext, connection );
			if( context == null )
				throw new RestException( "Could not find a context with name '" + contextName + "'.", 404, contextName );

			search.setContextId( context.getId() );
		}

		final Collection<Workflow> results = dao.search( search, connection );

		for( final Workflow current : results )
			result.put( String.valueOf( current.getId() ), toMap( current ) );

		return result;
	}



	/**
	 *  Returns the list of all templates the user with the specified user ID created.
	 *
	 *  @param creatorUserId   the user ID of the template creator, for which the list of all created templates is returned.
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @throws SQLException
	 *  @throws ServiceException
	 *  @throws RestException
	 */
	private final Map<String,Object> getCreatedTemplates( Long creatorUserId, RequestContext requestContext, Connection connection )  throws SQLException, ServiceException, RestException
	{
		boolean currentUser = false;
		final Long currentUserId = getAccessingUserId();  // get the user ID of the currently logged-in user
		if( currentUserId != null && currentUserId.equals( creatorUserId ) )
			currentUser = true;

		if( ! currentUser  )
			// check if the current user has the permission to get the list of all templates (that a user in general has created)
			checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", requestContext, connection );

		if( creatorUserId == null )
			throw new RestException( "Cannot get list of all templates/workflows the user has created. Creator user id is null.", 400 );

		final Map<String,Object> result = new HashMap<String,Object>();

		final Collection<Workflow> templates = getWorkflowsCreatedBy( creatorUserId, requestContext, connection );  // get all workflow templates that were created by the user

		for( final Workflow template : templates )
		{
			final String id = String.valueOf( template.getId() );

			Map<String,Object> templateMap = MapUtils.getMapByFirstKey( result, new String[] { id } );
			if( templateMap == null )
			{
				templateMap = toMap( template );
				result.put( id, templateMap );
			}

			templateMap.put( "iscreator", WorkflowDao.matchesId( creatorUserId, template ) );  // true if the user is the creator of the template
		}

		return result;
	}



	/**
	 *  Returns the list of all templates the user with the specified user ID is editor.
	 *
	 *  @param editorUserId    the user ID of the template editor, for which the list of all templates is returned.
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @throws SQLException
	 *  @throws ServiceException
	 *  @throws RestException
	 */
	private final Map<String,Object> getEditedTemplates( Long editorUserId, RequestContext requestContext, Connection connection )  throws SQLException, ServiceException, RestException
	{
		boolean currentUser = false;
		final Long currentUserId = getAccessingUserId();  // get the user ID of the currently logged-in user
		if( currentUserId != null && currentUserId.equals( editorUserId ) )
			currentUser = true;

		if( ! currentUser  )
			// check if the current user has the permission to get the list of all templates (that a user in general is an editor of)
			checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", requestContext, connection );

		if( editorUserId == null )
			throw new RestException( "Cannot get list of all templates/workflows the user is editor. Editor user id is null.", 400 );

		final Map<String,Object> result = new HashMap<String,Object>();

		final Collection<Workflow> templates = getWorkflowsForUser( editorUserId, requestContext, connection );  // get all workflow templates that the user is editor of
		
		for( final Workflow template : templates )
		{
			final String id = String.valueOf( template.getId() );

			Map<String,Object> templateMap = MapUtils.getMapByFirstKey( result, new String[] { id } );
			if( templateMap == null )
			{
				templateMap = toMap( template );
				result.put( id, templateMap );
			}

			templateMap.put( "iseditor", true );  // the user is an editor of this template
			templateMap.put( "iscreator", WorkflowDao.matchesId( editorUserId, template ) );  // true if this editor is the creator of the template
		}

		return result;
	}



	/**
	 *  Returns the list of all templates the user with the specified user ID is user/accessor.
	 *
	 *  @param accessorUserId   the user ID of the template accessor, for which the list of all templates is returned.
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @throws SQLException
	 *  @throws ServiceException
	 *  @throws RestException
	 */
	private final Map<String,Object> getAccessibleTemplates( Long accessorUserId, RequestContext requestContext, Connection connection )  throws SQLException, ServiceException, RestException
	{
		boolean currentUser = false;
		final Long currentUserId = getAccessingUserId();  // get the user ID of the currently logged-in user
		if( currentUserId != null && currentUserId.equals( accessorUserId ) )
			currentUser = true;

		if( ! currentUser  )
			// check if the current user has the permission to get the list of all templates (that a user in general has accessed/used)
			checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", requestContext, connection );

		if( accessorUserId == null )
			throw new RestException( "Cannot get list of all templates/workflows the user is accessor/user. Accessor user id is null.", 400 );

		final Map<String,Object> result = new HashMap<String,Object>();

		final Collection<Workflow> templates = getSignableWorkflows( accessorUserId, requestContext, connection );  // get all workflow templates that the user has access to
		
		for( final Workflow template : templates )
		{
			final String id = String.valueOf( template.getId() );

			Map<String,Object> templateMap = MapUtils.getMapByFirstKey( result, new String[] { id } );
			if( templateMap == null )
			{
				templateMap = toMap( template );
				result.put( id, templateMap );
			}

			templateMap.put( "isuser", true );  // the user is a user/accessor of this template
			templateMap.put( "iscreator", WorkflowDao.matchesId( accessorUserId, template ) );  // true if this accessor is the creator of the template
		}

		return result;
	}



 	/**
 	 *  Returns the list of all workflow templates the user created or have access to whose short name contains the given string in the name.
 	 *
 	 *  @param pattern         the search pattern
 	 *  @param requestContext  the request context
 	 *  @param connection      the currently active database connection
 	 *  @return  the list of all workflow templates the user created or have access to whose short name contains the given string in the name.
 	 *  @throws SQLException
 	 *  @throws RestException
 	 *  @throws ServiceException
 	 */
 	private final Map<String,Object> searchTemplates( String pattern, RequestContext requestContext, Connection connection )  throws RestException, SQLException, ServiceException
 	{
		// check if the current user has the permission to get the list of all templates
		checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", requestContext, connection );

		final Workflow search = new Workflow();
 		search.setOrgId( getOrgId() );
 		search.setTemplate( true );  // search only templates
 		search.setDeleted( false );  // exclude deleted templates

 		try
 		{
 			search.setTableName( "Workflow" );
 			search.addWhereFunctionPattern( "shortName", Entity.FUNCTION_LOWER );
 			search.addCondition( "shortName", Entity.LIKE, '%' + pattern.toLowerCase() + '%' );
 		} catch( Exception e ) {
 			throw serverErrorWithCauseException( "Cannot search for workflow templates in database table Workflow for pattern '" + pattern + "'", e );
 		}

 		final Collection<Workflow> foundTemplates = new WorkflowDao( requestContext, getDaoSettings() ).search( search, connection );  // search for workflow templates

		final Map<String,Object> result = new HashMap<String,Object>();
 		for( final Workflow template : foundTemplates )
 			result.put( String.valueOf( template.getId() ), toMap( template ) );

 		return result;
 	}



 	/**
 	 *  Creates a new workflow template. The template settings can be passed in the form of parameters.
 	 *
 	 *  @param requestContext  the request context
 	 *  @param connection      the currently active database connection
 	 *  @return  the description of the created workflow template
 	 *  @throws SQLException
 	 *  @throws RestException
 	 *  @throws ServiceException
 	 */
 	private final Map<String,Object> createTemplate( RequestContext requestContext, Connection connection )  throws RestException, SQLException, ServiceException
 	{
		// check if the current user has the permission to create templates
		checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", requestContext, connection );

 		// read and convert the workflow
		final Workflow template = readWorkflow( false, true, requestContext, connection );

 		if( StringUtils.isEmpty( template.getShortName() ) )
 			throw new RestException( "Cannot save template. No template name specified.", 400 );
 		Log.info( "Creating a workflow template with short name '" + template.getShortName() + "'." );

 		// set the specific attributes for the workflow template entity
 		template.setTemplate( true );
		template.setStarted( false );
		template.setFinished( false );

		// check if multiple signature portal templates with the same name are allowed
		final WorkflowDao dao = new WorkflowDao( requestContext, getDaoSettings() );
		final WorkflowConf workflowConf = getWorkflowConf( getOrgId(), requestContext, connection );  // get workflow configuration
		if( workflowConf != null && Boolean.TRUE.equals( workflowConf.getUniqueWorkflowNames() ) )  // workflow names are not allowed to be reused?
		{
			final List<Workflow> existingFlows = dao.findByName( template.getShortName(), getOrgId(), connection );
			if( ! existingFlows.isEmpty() )  // workflows with that name already exist?
				throw new RestException( "There already exists at least one workflow with the name '" + template.getShortName() + "'. But workflow names must be unique according to the workflow configuration.", 400);
		}

		// name of the mail inbox?
		final String inboxAddress = getParameter( new String[] { "mailinboxaddress" } );
		if( StringUtils.isNotEmpty( inboxAddress ) && requestContext.getConfig().isMailInboxEnabled() )
			template.setEmailInboxId( createEmailInbox( inboxAddress, requestContext, connection ) );

		// save the new workflow template in the database
		try
		{
			dao.save( template, connection );
		}
		catch( DatabaseException | ServiceException | SQLException e )
		{
			throw serverErrorWithCauseException( "Cannot save new workflow or workflow template", e );
		}

		// save the documents, editors, users, portfolio members, closures, forms, and steps
		saveTemplateAccess( template.getId(), false, requestContext, connection );

		connection.commit();

		return toMap( template );
 	}



 	/**
 	 *  Saves the document ids for a signature portal template in the database table WorkflDocTmplt.
 	 *
 	 *  @param templateId      the template ID of the signature portal template.
 	 *  @param docIds          the document ids of a signature portal template
 	 *  @param replace         detach the documents currently assigned to the template first? (when updating an existing template)
 	 *  @param requestContext  the request context
 	 *  @param connection      the currently active database connection
 	 *  @throws RestException
 	 *  @throws ServiceException
 	 *  @throws SQLException
 	 */
 	private final void updateTemplateDocuments( Long templateId, List<Long> docIds, boolean replace, RequestContext requestContext, Connection connection ) throws RestException, ServiceException, SQLException
 	{
		// check if the current user has the permission to update templates
		checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", requestContext, connection );

 		Log.debug( "Update workflow template documents for workflow " + templateId );

 		final WorkflowDocTmpltService s_wdt = new WorkflowDocTmpltService( requestContext, getDaoSettings() );

 		if( replace )
 		{
 			// detach existing workflow template documents matching workflow
			WorkflDocTmplt wdt_where = new WorkflDocTmplt();
			wdt_where.setWorkflowId( templateId );

			WorkflDocTmplt wdt_set = new WorkflDocTmplt();
			wdt_set.setNullFields( new String[] { "workflowid" } );

			try { s_wdt.update( wdt_set, wdt_where, connection ); } catch( DatabaseException e ) {
				throw serverErrorWithCauseException( "Cannot detach existing workflow template documents for workflow with id '" + templateId + "'", e );
			}
 		}

		if( !CollectionHelpers.isEmpty( docIds ))
		{
			Log.debug( "Update workflow template documents " + docIds + " and assign to workflow " + templateId );

			// assign docs to current workflow
			WorkflDocTmplt wdt_where = new WorkflDocTmplt();
			wdt_where.setWorkflowId( templateId );

			WorkflDocTmplt wdt_set = new WorkflDocTmplt();

			long updatedWdts;
			try
			{
				wdt_set.addCondition( "workflDocTmpltId", Entity.IN, docIds );
				updatedWdts = s_wdt.update( wdt_where, wdt_set, connection );
				Log.debug( "Updated " + updatedWdts + " workflow template documents." );
			} catch( DatabaseException e ) {
				throw serverErrorWithCauseException( "Cannot update document ids", e );
			}
		}
		else
			Log.debug( "No workflow template documents given to be assigned to workflow " + templateId );
 	}
 	
 	
 	
	/**
	 *  Updates the workflow template specified by the given ID in the database and returns the description of the workflow template
	 *  as read before the update.
	 *
	 *  @param templateId    the workflow template ID
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @return  the description of the workflow template
	 *  @throws SQLException
	 *  @throws RestException
	 *  @throws ServiceException
	 */
	private final Map<String,Object> updateTemplate( Long templateId, RequestContext requestContext, Connection connection )  throws RestException, SQLException, ServiceException
	{
		// check if the current user has the permission to update templates
		checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", requestContext, connection );

		if( templateId == null )
 			throw new RestException( "Cannot update workflow template. Workflow template ID is null.", 400 );

		checkDataAccessRight( templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", true, false, false, requestContext, connection );  // check if the current user has edit permission for this template

		final WorkflowDao dao = new WorkflowDao( requestContext, getDaoSettings() );
		final Workflow existingTemplate = dao.findById( templateId, connection );

		// read/convert the workflow template that should be updated and update the template in the database
		final Workflow newTemplate = readWorkflow( true, true, requestContext, connection );
		final Workflow template_where = new Workflow();
		template_where.setId( templateId );

		// email inbox address
		final String inboxAddress = getParameter( new String[] { "mailinboxaddress" } );
		if( StringUtils.isNotEmpty( inboxAddress ) && requestContext.getConfig().isMailInboxEnabled() )
			newTemplate.setEmailInboxId( createEmailInbox( inboxAddress, requestContext, connection ) );
		else  // reset the email inbox ID because the address was not specified
		{
			String[] newAttributes = new String[] { "emailInboxId" };
			if( newTemplate.getNullFields() != null )  // are other fields already to be set to NULL?
				newAttributes = ArrayHelpers.append( newTemplate.getNullFields(), newAttributes );  // keep them and add the email inbox ID
			newTemplate.setNullFields( newAttributes );  // set the ID of the email inbox to NULL
		}

		try
		{
			dao.update( newTemplate, template_where, connection );
		}
		catch( DatabaseException | ServiceException | SQLException e )
		{
			throw serverErrorWithCauseException( "Cannot update workflow or workflow template", e );
		}

		// save the documents, editors, users, portfolio members, closures, forms, and steps
		saveTemplateAccess( templateId, true, requestContext, connection );

		connection.commit();

		return toMap( existingTemplate );
	}



	/**
	 *  Updates the order values of the given workflow template list in the database.
	 *
	 *  @param orderedIds      the ordered list of workflow template IDs
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @throws RestException
	 *  @throws ServiceException
	 *  @throws SQLException
	 */
	private final void updateTemplateOrder( final List<Long> orderedIds, RequestContext requestContext, Connection connection ) throws RestException, ServiceException, SQLException
	{
		// check if the current user has the permission to update templates
		checkDataAccess( "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", requestContext, connection );

		Log.debug( "Update signature portal template order." );

		if( CollectionHelpers.isNotEmpty( orderedIds ) )
		{
			final WorkflowDao workflowDao = new WorkflowDao( requestContext, getDaoSettings() );

			int order = 0;
			for( final Long workflowId : orderedIds )
			{
				checkDataAccessRight( workflowId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", true, false, false, requestContext, connection );  // check if the current user has edit permission for this template

				final Workflow newValues = new Workflow();  // definition of the new values
				final Workflow whereValues = new Workflow();  // criteria for selecting the elements to be updated
				whereValues.setId( workflowId );

				newValues.setSortIndex( Long.valueOf( order++ ) );  // update the order column of the workflow template list entry
				try { workflowDao.update( newValues, whereValues, connection );	 } catch( DatabaseException e ) {
					throw serverErrorWithCauseException( "Cannot update workflow dtemplate order", e );
				}
			}
		}
	}



	/**
	 *  Saves the document ids for a signature portal template in the database table WorkflDocTmplt, the editors, users,
	 *  portfolios, closures, forms, and steps in the database.
	 *
	 *  @param templateId       the template ID of the signature portal template.
	 *  @param replaceExisting  replace the existing values? (true when updating an existing template)
	 *  @param requestContext   the request context
	 *  @param connection       the currently active database connection
	 *  @throws ServiceException
	 *  @throws SQLException
	 *  @throws RestException
	 */
	private final void saveTemplateAccess( Long templateId, boolean replaceExisting, RequestContext requestContext, Connection connection ) throws ServiceException, SQLException, RestException
	{
		// get the URL parameters
		final Map<String,Object> parameterMap = getRequestParamMap();

 		// read and save the document ids of a signature portal template
 		final List<Long> docIds = MapUtils.getLongList( parameterMap, "docids" );
 		updateTemplateDocuments( templateId, docIds, replaceExisting, requestContext, connection );  // update workflow template documents for the given workflow


		// CREATE LIST OF ALL TEMPLATE EDITORS

		List<Map<String,String>> editors = new ArrayList<Map<String,String>>();
		final List<String> editorUser = getStringList( "templateeditors_users" );
		final List<String> editorGroup = getStringList( "templateeditors_groups" );
		final List<Map<String,Object>>  editorOld = MapUtils.getMapList( parameterMap, "templateeditors" );
		if( CollectionHelpers.isNotEmpty( editorUser ) )  // "templateeditors_users" is set
		{
			for( String s : editorUser )
			{
				Map<String,String> newMap = new HashMap<String,String>();
				newMap.put( "name", s );
				newMap.put( "user_type", "user" );
				editors.add( newMap );
			}
		}

		if( CollectionHelpers.isNotEmpty( editorGroup ) )  // "templateeditors_groups" is set
		{
			for( String s : editorGroup )
			{
				Map<String,String> newMap = new HashMap<String,String>();
				newMap.put( "name", s );
				newMap.put( "user_type", "group" );
				editors.add( newMap );
			}
		}

		if( CollectionHelpers.isNotEmpty( editorOld ) )  // "templateeditors" is set
		{
			for( Map<String,Object> oldEd : editorOld )
			{
				if( oldEd.get( "name" ) != null && oldEd.get( "user_type" ) != null )
				{
					Map<String,String> newMap = new HashMap<String,String>();
					newMap.put( "name", (String) oldEd.get( "name" ) );
					newMap.put( "user_type", (String) oldEd.get( "user_type" ) );
					editors.add(newMap );
				}
				else
					throw new RestException( "The template editor " + oldEd + " has not specified a name or a type.", 400 );
			}
		}

 		// save the template editors of a signature portal template
 		saveTemplateEditors( templateId, editors, replaceExisting, requestContext, connection );


		// CREATE LIST OF ALL TEMPLATE USERS

		List<Map<String,String>> users = new ArrayList<Map<String,String>>();
		final List<String> userUser = getStringList( "templateusers_users" );
		final List<String> userGroup = getStringList( "templateusers_groups" );
		final List<Map<String,Object>> userOld = MapUtils.getMapList( parameterMap, "templateusers" );
		if( CollectionHelpers.isNotEmpty( userUser ) )  // "templateusers_users" is set
		{
			for( String s : userUser )
			{
				Map<String,String> newMap = new HashMap<String,String>();
				newMap.put( "name", s );
				newMap.put( "user_type", "user" );
				users.add(newMap );
			}
		}

		if( CollectionHelpers.isNotEmpty( userGroup ) )  // "templateusers_groups" is set
		{
			for( String s : userGroup )
			{
				Map<String,String> newMap = new HashMap<String,String>();
				newMap.put( "name", s );
				newMap.put( "user_type", "group" );
				users.add(newMap );
			}
		}

		if( CollectionHelpers.isNotEmpty( userOld ) )  // "templateusers" is set
		{
			for( Map<String,Object> oldEd : userOld )
			{
				if( oldEd.get( "name" ) != null && oldEd.get( "user_type" ) != null )
				{
					Map<String,String> newMap = new HashMap<String,String>();
					newMap.put( "name", (String) oldEd.get( "name" ) );
					newMap.put( "user_type", (String) oldEd.get( "user_type" ) );
					users.add(newMap );
				}
				else
					throw new RestException( "The template user " + oldEd + " has not specified a name or a type.", 400 );
			}
		}

 		// save the template users of a signature portal template
 		saveTemplateUsers( templateId, users, replaceExisting, requestContext, connection );


 		// save all portfolio managers of a signature portal template
 		final List<Map<String,Object>> portfolioManagers = MapUtils.getMapList( parameterMap, "portfoliomanagers" );
 		savePortfolioManagers(templateId, toManagerList(portfolioManagers), replaceExisting, requestContext, connection );

 		// save all portfolio observers of a signature portal template
 		final List<Map<String,Object>> portfolioObservers = MapUtils.getMapList( parameterMap, "portfolioobservers" );
 		savePortfolioObservers(templateId, toObserverList( portfolioObservers), replaceExisting, requestContext, connection );

 		// read and save the closures of a signature portal template
		final List<Map<String,Object>> jClosures = MapUtils.getMapList( parameterMap, "closures" );
		saveClosures( templateId, jClosures, replaceExisting, requestContext, connection );

 		// read and save the forms of a signature portal template
		final List<Map<String,Object>> forms = MapUtils.getMapList( parameterMap, "forms" );
		saveForms( forms, parameterMap, requestContext, connection );

 		// read and save the steps of a signature portal template
		final List<Map<String,Object>> steps = MapUtils.getMapList( parameterMap, "steps" );
		saveSteps( templateId, steps, forms, parameterMap, replaceExisting, requestContext, connection );
	}



	@Override
	public StringBuilder getIndexPage()
	{
		return null;
	}
	
	/**
	 *  Creates a new email inbox with the specified email address. In case that an email inbox with this address already exists,
	 *  no new email inbox is saved.
	 *
	 *  @param address         the address of the email inbox
	 *  @param requestContext  the request context
	 *  @param connection      the currently active database connection
	 *  @return  the ID of the email inbox
	 *  @throws RestException
	 */
	private final Long createEmailInbox( String address, RequestContext requestContext, Connection connection ) throws RestException
	{
		final EmailInbox inbox = new EmailInbox();
		final EmailInboxService emailInboxService = new EmailInboxService( requestContext, getDaoSettings() );

		// set the address of the email inbox
		inbox.setAddress( address );

		// save the new email inbox in the database
		try
		{
			if( emailInboxService.countMatching( inbox, connection ) == 0 )
				emailInboxService.save( inbox, connection );
			else
				inbox.setId( emailInboxService.findByAddress( address, connection ).getId() );
		}
		catch( DatabaseException | ServiceException | SQLException e )
		{
			throw serverErrorWithCauseException( "Cannot save new email inbox", e );
		}

		return inbox.getId();  // return the ID of the email inbox
	}


	/**
	 *  Reads the workflow (template) that the request describes, each attribute under its lower-case name. A new one
	 *  belongs to the org and to the user who creates it; neither can be set by the request.
	 */
	private final Workflow readWorkflow( boolean update, boolean template, RequestContext requestContext, Connection connection )
	{
		final Workflow workflow = fill( new Workflow(), getRequestParamMap() );
		workflow.setOrgId( null );
		workflow.setCreatorUserId( null );
		workflow.setTemplate( template );
		if( ! update )
		{
			workflow.setOrgId( getOrgId() );
			workflow.setCreatorUserId( getAccessingUserId() );
		}
		return workflow;
	}



	/**  Sets each attribute of the entity that the values name in lower case. */
	private static <T extends Entity> T fill( T entity, Map<String,?> values )
	{
		for( final String attribute : entity.defAttributes() )
		{
			final Object value = values.get( attribute.toLowerCase() );
			if( value != null )
				entity.setAttribute( attribute, value );
		}
		return entity;
	}



	/**  The access right (editor or user) of the template for the entry: a user by SecSign ID or a group ("user_type" group) by name. */
	private final <T extends WorkflAccess> T toAccess( T access, Long templateId, Map<String,String> entry, RequestContext requestContext, Connection connection ) throws SQLException, RestException
	{
		access.setWorkflowId( templateId );
		if( "group".equals( entry.get( "user_type" ) ) )
			access.setUserGroupId( findUserGroupId( entry.get( "name" ), false, requestContext, connection ) );
		else
			access.setUserId( getSecSignId( entry.get( "name" ), requestContext, connection ).getUserIdId() );
		return access;
	}



	private final void saveTemplateEditors( Long templateId, List<Map<String,String>> editors, boolean replace, RequestContext requestContext, Connection connection ) throws ServiceException, SQLException, RestException
	{
		final WorkflowLinkDao dao = new WorkflowLinkDao( requestContext, getDaoSettings() );
		if( replace )
			dao.deleteByWorkflowId( templateId, connection );
		for( final Map<String,String> editor : editors )
			insert( dao, toAccess( new WorkflAdmin(), templateId, editor, requestContext, connection ), connection );
	}



	private final void saveTemplateUsers( Long templateId, List<Map<String,String>> users, boolean replace, RequestContext requestContext, Connection connection ) throws ServiceException, SQLException, RestException
	{
		final WorkflowAttributeDao dao = new WorkflowAttributeDao( requestContext, getDaoSettings() );
		if( replace )
			dao.deleteByWorkflowId( templateId, connection );
		for( final Map<String,String> user : users )
			insert( dao, toAccess( new WorkflAccess(), templateId, user, requestContext, connection ), connection );
	}



	private static List<WorkflowManager> toManagerList( List<Map<String,Object>> entries )
	{
		final List<WorkflowManager> managers = new ArrayList<WorkflowManager>();
		if( entries != null )
			for( final Map<String,Object> entry : entries )
				managers.add( fill( new WorkflowManager(), entry ) );
		return managers;
	}



	private static List<WorkflowObserver> toObserverList( List<Map<String,Object>> entries )
	{
		final List<WorkflowObserver> observers = new ArrayList<WorkflowObserver>();
		if( entries != null )
			for( final Map<String,Object> entry : entries )
				observers.add( fill( new WorkflowObserver(), entry ) );
		return observers;
	}



	private final void savePortfolioManagers( Long templateId, List<WorkflowManager> managers, boolean replace, RequestContext requestContext, Connection connection ) throws ServiceException, SQLException, RestException
	{
		final WorkflowManagerFinder dao = new WorkflowManagerFinder( requestContext, getDaoSettings() );
		if( replace )
			dao.deleteByWorkflowId( templateId, connection );
		for( final WorkflowManager manager : managers )
		{
			manager.setWorkflowId( templateId );
			insert( dao, manager, connection );
		}
	}



	private final void savePortfolioObservers( Long templateId, List<WorkflowObserver> observers, boolean replace, RequestContext requestContext, Connection connection ) throws ServiceException, SQLException, RestException
	{
		final WorkflowObserverFinder dao = new WorkflowObserverFinder( requestContext, getDaoSettings() );
		if( replace )
		{
			final WorkflowObserver existing = new WorkflowObserver();
			existing.setWorkflowId( templateId );
			dao.deleteByExample( existing, connection );
		}
		for( final WorkflowObserver observer : observers )
		{
			observer.setWorkflowId( templateId );
			insert( dao, observer, connection );
		}
	}



	private final void saveClosures( Long templateId, List<Map<String,Object>> closures, boolean replace, RequestContext requestContext, Connection connection ) throws ServiceException, SQLException, RestException
	{
		final WorkflowPartyDao dao = new WorkflowPartyDao( requestContext, getDaoSettings() );
		if( replace )
			dao.deleteByWorkflowId( templateId, connection );
		if( closures != null )
			for( final Map<String,Object> entry : closures )
			{
				final WorkflClosure closure = fill( new WorkflClosure(), entry );
				closure.setWorkflowId( templateId );
				insert( dao, closure, connection );
			}
	}



	/**  Stores the form definitions of the template documents that the forms name by their ID ("workfldoctmpltid"). */
	private final void saveForms( List<Map<String,Object>> forms, Map<String,Object> parameterMap, RequestContext requestContext, Connection connection ) throws ServiceException, SQLException, RestException
	{
		if( forms == null )
			return;
		final WorkflowDocTmpltService dao = new WorkflowDocTmpltService( requestContext, getDaoSettings() );
		final List<Long> docIds = MapUtils.getLongList( parameterMap, "docids" );
		for( final Map<String,Object> form : forms )
		{
			final WorkflDocTmplt where = new WorkflDocTmplt();
			where.setId( (Long) Entity.convert( form.get( "workfldoctmpltid" ), Long.class ) );
			if( where.getId() == null )
				throw new RestException( "The form " + form + " names no template document.", 400 );
			if( docIds == null || ! docIds.contains( where.getId() ) )
				throw new RestException( "The form " + form + " names no document of this template.", 400 );
			try
			{
				dao.update( fill( new WorkflDocTmplt(), form ), where, connection );
			}
			catch( DatabaseException e )
			{
				throw serverErrorWithCauseException( "Cannot save the form of template document " + where.getId(), e );
			}
		}
	}



	/**  Stores the steps of the template in their order, each with its signers ("signers"). */
	private final void saveSteps( Long templateId, List<Map<String,Object>> steps, List<Map<String,Object>> forms, Map<String,Object> parameterMap, boolean replace, RequestContext requestContext, Connection connection ) throws ServiceException, SQLException, RestException
	{
		final WorkflowStepDao dao = new WorkflowStepDao( requestContext, getDaoSettings() );
		if( replace )
			dao.deleteByWorkflowId( templateId, connection );
		if( steps == null )
			return;
		final WorkflowStepSignerDao signerDao = new WorkflowStepSignerDao( requestContext, getDaoSettings() );
		int index = 0;
		for( final Map<String,Object> entry : steps )
		{
			final WorkflowStep step = fill( new WorkflowStep(), entry );
			step.setWorkflowId( templateId );
			if( step.getWorkflowIndex() == null )
				step.setWorkflowIndex( index );
			index++;
			insert( dao, step, connection );
			for( final Map<String,Object> signerEntry : MapUtils.getMapList( entry, "signers" ) )
			{
				final WorkflStepSigner signer = fill( new WorkflStepSigner(), signerEntry );
				signer.setWorkflowStepId( step.getId() );
				insert( signerDao, signer, connection );
			}
		}
	}



	private final void insert( AbstractDao<?> dao, Entity entity, Connection connection ) throws ServiceException, SQLException, RestException
	{
		try
		{
			dao.insert( entity, connection );
		}
		catch( FieldValidationException e )
		{
			throw new RestException( "Invalid " + entity.getClass().getSimpleName() + ": " + e.getMessage(), 400, e );
		}
	}
}
