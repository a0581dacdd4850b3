package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.Workflow;

/**
 * Builds one union criterion from direct groups, external directory groups and the user's own id,
 * then loads matching active, non-personal templates.
 */
public class WorkflowTemplateLoader {

    /**
     * Returns the list of templates the given user can administer.
     *
     * @param id               the user's ID
     * @param serverSession    the server session, may be null
     * @param documentId       a workflow document id
     * @param context          the request context
     * @param daoSettings      the DAO settings
     * @param connection       the database connection
     * @return list of templates
     * @throws RestException if the templates cannot be loaded
     * @throws SQLException  if a database access error occurs
     * @throws ServiceException if a service error occurs
     */
    @NotNull
    public static List<Workflow> loadTemplatesForAdmin(final SecSignID id,
                                                       final AbstractServerSession serverSession,
                                                       final Long documentId,
                                                       final RequestContext context,
                                                       final DaoSettings daoSettings,
                                                       final Connection connection) throws RestException, SQLException, ServiceException {
        try {
            // A fresh WorkflAdmin only fixes the role class. loadTemplates creates its own
            // instances of that class, and its simple name becomes the cache key.
            return loadTemplates(new WorkflAdmin(), id, serverSession, documentId, context, daoSettings, connection);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RestException(e.getMessage(), e);
        }
    }

    /**
     * Returns the list of templates the given user can access.
     *
     * @param id               the user's ID
     * @param serverSession    the server session, may be null
     * @param documentId       a workflow document id
     * @param context          the request context
     * @param daoSettings      the DAO settings
     * @param connection       the database connection
     * @return list of templates
     * @throws RestException if the templates cannot be loaded
     * @throws SQLException  if a database access error occurs
     * @throws ServiceException if a service error occurs
     */
    public static List<Workflow> loadTemplatesForAccess(final SecSignID id,
                                                        final AbstractServerSession serverSession,
                                                        final Long documentId,
                                                        final RequestContext context,
                                                        final DaoSettings daoSettings,
                                                        final Connection connection) throws RestException, SQLException, ServiceException {
        try {
            // A fresh WorkflAccess only fixes the role class. Its simple name keys the session
            // cache.
            return loadTemplates(new WorkflAccess(), id, serverSession, documentId, context, daoSettings, connection);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RestException(e.getMessage(), e);
        }
    }

    /**
     * Returns the list of templates the given user can access given role.
     *
     * @param role the role
     * @param id the user's ID
     * @param serverSession the server session, may be null
     * @param documentId a workflow document id
     * @param context the request context
     * @param daoSettings the DAO settings
     * @param connection the database connection
     * @param <T> the role type
     * @return list of templates
     * @throws RestException if the templates cannot be loaded
     * @throws SQLException if a database access error occurs
     * @throws ServiceException if a service error occurs
     * @throws InstantiationException if the given role could not be instantiated
     * @throws IllegalAccessException if the constructor of the given role is not accessible
     */
    @NotNull
    private static <T extends Entity & WorkflowDeletionCallback> List<Workflow> loadTemplates(
            final T role,
            final SecSignID id,
            final AbstractServerSession serverSession,
            final Long documentId,
            final RequestContext context,
            final DaoSettings daoSettings,
            final Connection connection) throws RestException, SQLException, ServiceException, InstantiationException, IllegalAccessException {
        // Every instance below is created from this class through Class.newInstance. The role type
        // therefore needs an accessible no-argument constructor.
        final Class roleClass = role.getClass();
        final String roleName = role.getClass().getSimpleName();

        Log.info("Get workflow templates for user " + id + " with role " + roleName);
        // The session cache is keyed by user id and role name only. A hit returns before any
        // database access.
        if (serverSession != null) {
            final Optional<List<Workflow>> byDocument = serverSession.getTemplates(id.getUserIdId(), roleName);
            if (byDocument.isPresent()) {
                Log.debug("Found workflow templates for user " + id + " with role " + roleName + " in session cache.");
                return byDocument.get();
            }
        }

        final Long signerId = id.getUserIdId();

        final UserGroupDao userGroupDao = new UserGroupDao(context, daoSettings);
        final List<UserGroup> userGroups = userGroupDao.findGroupsForUser(signerId, false, false, connection);

        // This shared pattern is handed to every sub-template through handleRequest, so it must be
        // configured before the first one.
        final T pattern = (T) roleClass.newInstance();

        pattern.deleteByWorkflowId(1L);

        // Save the union here.
        final T disjuncPattern = (T) roleClass.newInstance();

        // Groups.
        final Set<Long> annotationIds;
        // Direct group ids are kept so the external-group expansion below can skip them.
        if (!userGroups.isEmpty()) {
            annotationIds = userGroups.stream()
                    .map(Entity::getEntityId)
                    .collect(Collectors.toSet());

            // Each group gets its own instance, configured the same way, and is then added to
            // disjuncPattern. A DatabaseException aborts the whole load.
            for (final UserGroup userGroup : userGroups) {
                final T userGroupTemplate = (T) roleClass.newInstance();
                userGroupTemplate.deleteByAnnotationId(userGroup.getId());

                userGroupTemplate.handleRequest(pattern);
                userGroupTemplate.handleError(roleName);

                try {
                    disjuncPattern.processRequest(userGroupTemplate);
                } catch (DatabaseException e) {
                    throw new RestException("Cannot add usergroup union pattern", e);
                }
            }
        } else {
            annotationIds = Collections.emptySet();
        }

        final List<? extends DirectoryUser> directoryGroups = WorkflowAccessBase.fetchUserGroups(id, serverSession, documentId, context, daoSettings, connection);

        final Set<Long> extGroupIds = new HashSet<>();
        // Entries without an external id are skipped entirely. Disabled entries still add a
        // criterion, but their groups are not expanded below.
        for (final DirectoryUser entry : directoryGroups) {
            if (entry.getExternalId().isPresent()) {
                final T userGroupTemplate = (T) roleClass.newInstance();
                userGroupTemplate.deleteBySignerId(entry.getExternalId().get());

                userGroupTemplate.handleRequest(pattern);
                userGroupTemplate.handleError(roleName);

                try {
                    disjuncPattern.processRequest(userGroupTemplate);
                } catch (DatabaseException e) {
                    throw new RestException("Cannot add user generic usergroup id union pattern", e);
                }

                if (entry.isEnabled()) {
                    extGroupIds.add(entry.getExternalId().get());
                }
            }
        }

        // Expands enabled external groups into member group ids. The set ensures that an id shared
        // by several groups yields one criterion.
        if (!extGroupIds.isEmpty()) {
            // Add clauses for group criteria
            final Set<Long> groupMembersIds = new HashSet<>();
            final ExtUserGroupIdResolver extUserGroupIdResolver = new ExtUserGroupIdResolver(context, daoSettings);
            final ExtUserGroupDao extUserGroupDao = new ExtUserGroupDao(context, daoSettings);
            for (final Long extGroupId : extGroupIds) {
                // Each id must resolve to an ExtUserGroup. Any other type fails the cast.
                final ExtUserGroup extUserGroup = extUserGroupDao.findById(extGroupId, connection);
                final List<Long> extUserGroupMembers = extUserGroupIdResolver.resolveGroupIds(extUserGroup.getEntityId(), connection);
                if (CollectionHelpers.isNotEmpty(extUserGroupMembers)) {
                    groupMembersIds.addAll(extUserGroupMembers);
                }
            }

            if (!groupMembersIds.isEmpty()) {
                // Skip groups that were already added
                for (final Long groupMemberId : groupMembersIds) {
                    // Without this skip, a direct group of the user would be added to the union a
                    // second time.
                    if (annotationIds.contains(groupMemberId)) {
                        continue;
                    }

                    final T userGroupTemplate = (T) roleClass.newInstance();
                    userGroupTemplate.deleteByAnnotationId(groupMemberId);

                    userGroupTemplate.handleRequest(pattern);
                    userGroupTemplate.handleError(roleName);

                    try {
                        disjuncPattern.processRequest(userGroupTemplate);
                    } catch (DatabaseException e) {
                        throw new RestException("Cannot add usergroup union pattern", e);
                    }
                }
            }
        }

        // Individual.
        final T userTemplate = (T) roleClass.newInstance();
        // The individual criterion is always added, so the union holds at least this entry even
        // when the user has no groups.
        userTemplate.deleteByStepId(signerId);

        userTemplate.handleRequest(pattern);
        userTemplate.handleError(roleName);

        try {
            disjuncPattern.processRequest(userTemplate);
        } catch (DatabaseException e) {
            throw new RestException("Cannot add user user union pattern", e);
        }

        // Finally union the collected.
        disjuncPattern.handleRequest(pattern);
        // The shared pattern is applied to the union only after all sub-templates have been added.
        disjuncPattern.handleError(roleName);

        // Get list.
        final Workflow requestTemplate = new Workflow();
        requestTemplate.setDocumentId(documentId);

        requestTemplate.setTemplate(Boolean.TRUE);
        requestTemplate.setPersonal(Boolean.FALSE);

        // searching only active templates
        requestTemplate.setDisabled(Boolean.FALSE);

        try {
            // The union pattern becomes the criterion on workflowId.
            requestTemplate.addCriteria("workflowId", 12, disjuncPattern);
        } catch (DatabaseException e) {
            throw new RestException("Cannot get workflows for role " + role + " with pattern " + disjuncPattern, e);
        }

        final WorkflowDao workflowDao = new WorkflowDao(context, daoSettings);
        final List<Workflow> templates = workflowDao.findByExample(requestTemplate, connection);

        if (serverSession != null) {
            // Caches the result for 1800000 ms, that is 30 minutes, under user id and role name.
            // An empty list is cached too.
            serverSession.putTemplates(id.getUserIdId(), roleName, templates, 1800000L);
        }

        Log.info("Found " + CollectionHelpers.sizeOf(templates) + " workflow templates for user " + id + " with role " + roleName);
        return templates;
    }
}
