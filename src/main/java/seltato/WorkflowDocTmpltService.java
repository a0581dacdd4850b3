package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;

/**
 * The document templates of workflow templates. Loaded templates may be kept in a cache by ID.
 */
public class WorkflowDocTmpltService extends AbstractDao<WorkflDocTmplt> {

	private static final Map<Long, WorkflDocTmplt> cache = new ConcurrentHashMap<>();

	public WorkflowDocTmpltService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflDocTmplt create() {
		return new WorkflDocTmplt();
	}

	/**
	 * The template with the ID, or null. With useCache a template loaded before is returned from
	 * the cache; a template loaded from the database is always cached.
	 */
	public WorkflDocTmplt load(Long id, boolean useCache, Connection connection) throws ServiceException, SQLException {
		if (id == null) {
			return null;
		}
		if (useCache) {
			WorkflDocTmplt cached = cache.get(id);
			if (cached != null) {
				return cached;
			}
		}
		WorkflDocTmplt loaded = loadById(id, connection);
		if (loaded != null) {
			cache.put(id, loaded);
		}
		return loaded;
	}

	/**
	 * The document templates of a workflow template, with their step access entries attached when
	 * withAccess is set.
	 */
	public List<WorkflDocTmplt> findByWorkflowId(Long workflowId, boolean withAccess, Connection connection) throws SQLException {
		WorkflDocTmplt example = new WorkflDocTmplt();
		example.setWorkflowId(workflowId);
		List<WorkflDocTmplt> templates = findByExample(example, connection);
		if (withAccess) {
			WflDocAccessDao accessDao = new WflDocAccessDao(this.requestContext, this.settings);
			for (WorkflDocTmplt template : templates) {
				WorkflDocAccess accessExample = new WorkflDocAccess();
				accessExample.setDocTmpltId(template.getId());
				List<WorkflDocAccess> access = accessDao.findByExample(accessExample, connection);
				template.setAccess(access.isEmpty() ? null : access.get(0));
			}
		}
		return templates;
	}

	public long deleteByWorkflowId(Long workflowId, Connection connection) throws ServiceException, SQLException {
		if (workflowId == null) {
			throw new ServiceException("Cannot delete workflow document templates. Workflow ID is null.");
		}
		WorkflDocTmplt example = new WorkflDocTmplt();
		example.setWorkflowId(workflowId);
		long deleted = deleteByExample(example, connection);
		cache.clear();
		return deleted;
	}
}
