package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflowContext;

/**
 * Data access for WorkflowContext rows.
 */
public class WorkflowContextDao extends AbstractDao<WorkflowContext> {

  public WorkflowContextDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected WorkflowContext create() {
    return new WorkflowContext();
  }

  /**
   * The contexts of the org that the user may start from the menu: those with a menu item that are
   * linked to a SecSign ID user group of the user, in the order of their index. The session is
   * the one asking.
   */
  public List<WorkflowContext> findContexts(Long userId, Long orgId, SessionHolder session, Connection connection)
      throws SQLException, ServiceException, DatabaseException {
    List<WorkflowContext> contexts = new ArrayList<>();
    if (userId == null) {
      return contexts;
    }
    WflContextGrpsDao linkDao = new WflContextGrpsDao(requestContext, daoSettings);
    GenericUserGroupDao groupDao = new GenericUserGroupDao(requestContext, daoSettings);
    UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoSettings);
    WorkflowContext pattern = new WorkflowContext();
    pattern.setOrgId(orgId);
    for (WorkflowContext context : findByExample(pattern, connection)) {
      if (Boolean.FALSE.equals(context.getAddMenuItem())) {
        continue;
      }
      WflContextGrps linkPattern = new WflContextGrps();
      linkPattern.setWorkflowContextId(context.getId());
      for (WflContextGrps link : linkDao.findByExample(linkPattern, connection)) {
        GenericUserGroup group = groupDao.findById(link.getGenericUserGroupId(), connection);
        if (group != null && group.isSecSignIdGroup() && userGroupDao.isMember(userId, group.getReferenceId(), connection)) {
          contexts.add(context);
          break;
        }
      }
    }
    contexts.sort(Comparator.comparing(WorkflowContext::getContextIndex, Comparator.nullsLast(Comparator.naturalOrder())));
    return contexts;
  }

  /** The context of that name in the org, or null. */
  public WorkflowContext findByNameInOrg(String name, Long orgId, Connection connection) throws SQLException {
    WorkflowContext pattern = new WorkflowContext();
    pattern.setAttribute("contextName", name);
    pattern.setAttribute("orgId", orgId);
    return findFirst(pattern, connection);
  }
}
