package seltato;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflowContext;

/**
 * Session of an external signer of the signature portal (type 6). The login name is the extern
 * hash that the signer's link carries: the session key stored on the portfolio step signer. The
 * session holds the signer, the subtasks (pages) of the external signer process and their flags.
 */
public class ExternHashHolder extends AbstractServerSession implements ExternSession {
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Long externHash;
	private WflPfStepSigner signer;
	private final List<SubtaskState> subtasks = new ArrayList<>();
	private final Set<String> skippedSubtasks = new HashSet<>();
	private final Map<String, Boolean> flags = new HashMap<>();
	private WorkflowContext workflowContext;

	/** An extern hash that names no portfolio step signer is refused with 404. */
	public ExternHashHolder(String sessionId, String loginName, InetAddress clientAddress, String userAgent, Long orgId)
			throws RestException {
		super(sessionId, loginName, clientAddress, userAgent, orgId);
		externHash = parseHash(loginName);
		if (externHash != null) {
			RequestContext context = RequestContext.current();
			Connection con = null;
			try {
				con = context.getConnection();
				WflPfStepSigner pattern = new WflPfStepSigner();
				pattern.setSessionKey(externHash.toString());
				signer = new PortfolioStepSignerDao(context, null).findFirst(pattern, con);
			} catch (SQLException e) {
				throw new RestException("Cannot load the signer of the external session: " + e.getMessage(), 500, e);
			} finally {
				if (con != null) context.release(con);
			}
		}
		if (signer == null) throw new RestException("No signer for the extern hash '" + loginName + "'.", 404);
	}

	/** A session bound to no signer, with an extern hash of its own. */
	protected ExternHashHolder(String sessionId, InetAddress clientAddress, String userAgent, Long orgId) {
		super(sessionId, null, clientAddress, userAgent, orgId);
		externHash = newHash();
	}

	private static Long parseHash(String hash) {
		try {
			return hash == null ? null : Long.valueOf(hash);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Long newHash() {
		long hash;
		do {
			hash = RANDOM.nextLong() & Long.MAX_VALUE;
		} while (hash == 0);
		return hash;
	}

	/** The extern hash of the signer, made and stored as the signer's session key when it has none. */
	public static String createHash(WflPfStepSigner signer, RequestContext context, Connection con)
			throws SQLException, ServiceException {
		if (parseHash(signer.getSessionKey()) == null) {
			signer.setSessionKey(newHash().toString());
			try {
				new PortfolioStepSignerDao(context, null).update(signer, con);
			} catch (FieldValidationException e) {
				throw new ServiceException("Cannot store the extern hash of the signer: " + e.getMessage(), e);
			}
		}
		return signer.getSessionKey();
	}

	@Override
	public int getSessionType() {
		return 6;
	}

	@Override
	protected String getSessionNameForCookie() {
		return "secsign-server-spext-session-id";
	}

	/** An external signer is known by the extern hash alone: nothing to bind at login. */
	@Override
	protected void onLogin(Connection con) {
	}

	public Long getExternHash() {
		return externHash;
	}

	public Long getHash() {
		return externHash;
	}

	public WflPfStepSigner getSigner() {
		return signer;
	}

	public Long getPortfolioId() {
		return signer == null ? null : signer.getPortfolioId();
	}

	public Long getPortfolioStepId() {
		return signer == null ? null : signer.getPortfolioStepId();
	}

	@Override
	public String getSecret() {
		return externHash == null ? null : externHash.toString();
	}

	@Override
	public Long getStepId() {
		return getPortfolioStepId();
	}

	@Override
	public String getExternalId() {
		return getExternalUsername();
	}

	public String getEmail() {
		return signer == null ? null : signer.getEmail();
	}

	/** The name under which the external signer's user and remote signature accounts are kept. */
	public String getExternalUsername() {
		return signer == null ? null : signer.getUserId();
	}

	public void setFlag(String name, boolean value) {
		flags.put(name, value);
	}

	public boolean getFlag(String name) {
		return Boolean.TRUE.equals(flags.get(name));
	}

	/** A subtask of the same name is replaced in its place. */
	public void addSubtask(SubtaskState subtask) {
		skippedSubtasks.remove(subtask.getName());
		for (int i = 0; i < subtasks.size(); i++) {
			if (subtasks.get(i).getName().equals(subtask.getName())) {
				subtasks.set(i, subtask);
				return;
			}
		}
		subtasks.add(subtask);
	}

	public SubtaskState getSubtask(String name) {
		for (SubtaskState subtask : subtasks) {
			if (subtask.getName().equals(name)) return subtask;
		}
		return null;
	}

	public boolean hasSubtask(String name) {
		return getSubtask(name) != null;
	}

	public List<SubtaskState> getSubtasks() {
		return subtasks;
	}

	/** Without subtasks, a subtask without a name. */
	public SubtaskState getFirstSubtask() {
		return subtasks.isEmpty() ? new SubtaskState(null) : subtasks.get(0);
	}

	/** A skipped subtask is removed and not offered again until it is added. */
	public void skipSubtask(String name) {
		subtasks.remove(getSubtask(name));
		skippedSubtasks.add(name);
	}

	public boolean isSubtaskSkipped(String name) {
		return skippedSubtasks.contains(name);
	}

	/** "V2_" and the name of one of this session's subtasks. */
	public boolean isV2Subtask(String step) {
		return step.startsWith("V2_") && hasSubtask(step.substring(3));
	}

	public WorkflowContext getWorkflowContext() {
		return workflowContext;
	}

	public void setWorkflowContext(WorkflowContext workflowContext) {
		this.workflowContext = workflowContext;
	}

	/** The session's values for the pages: the extern hash, portfolio, step and every flag. */
	public Map<String, Object> getVariables() {
		Map<String, Object> variables = new HashMap<>(flags);
		variables.put("externhash", externHash);
		variables.put("portfolioid", getPortfolioId());
		variables.put("workflowstepid", getPortfolioStepId());
		return variables;
	}
}
