/*
 * Abstract base for workflow REST handlers in the signature portal: it reads ids from the request
 * path and parameters and loads workflows, portfolios, steps, documents, contexts, presets and
 * configs through DAOs limited to the handler's org. Loaded entities are kept in per-instance maps
 * and the protocol config in one field, so repeated lookups in a request do not query again.
 * Access decisions combine a user's permissions with membership as creator, starter, manager,
 * observer or signer. Many of those results are cached as session attributes under composite
 * string keys. Failures become RestExceptions that carry an HTTP status (400, 401, 403, 404 or
 * 500).
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

/**
 * Depends on members this class does not declare, such as session, params and serviceContext,
 * which come from the class hierarchy; subclasses run the access checks here before they load or
 * return data.
 */
public abstract class WorkflowAccessBase extends SignatureProcessFactory
{
	/**
	 * Holds the protocol config of exactly one org at a time; getProtocolConf drops it when a
	 * different org id is asked for.
	 */
	private WorkflProtConf protConf;
	/**
	 * Portfolio cache keyed by entity id, created lazily on first lookup; it only holds portfolios
	 * that passed the org check in fetchPortfolio.
	 */
	private Map<Long, WorkflPortfolio> portfolios;
	/**
	 * Workflow cache keyed by entity id, created lazily; entries are only added after the org
	 * comparison in getWorkflow succeeds, and nothing here removes them.
	 */
	private Map<Long, Workflow> workflows;
	/**
	 * Protected so subclasses can read or seed it; filled lazily by getWorkflowStep and never
	 * cleared in this class.
	 */
	protected Map<Long, WorkflowStep> workflowSteps;
	/**
	 * Portfolio step cache shared with subclasses; fetchPortfolioStep with useCache=false reloads
	 * and overwrites the entry for that id.
	 */
	protected Map<Long, WorkflPfStep> portfolioSteps;

	protected WorkflowAccessBase()
	{
	}

	protected WorkflowAccessBase(SecSignWebHandler handler)
	{
		super(handler);
	}

	@Override
	protected boolean checkPortalLicence()
	{
		// The licence check runs first; without the portal option the call logs and returns false
		// without consulting the superclass check, so both must pass for true.
		if (!RequestContext.getCurrent().getLicence().hasSignaturePortal())
		{
			Log.error("No user is allowed to access the SecSign ID Server Signature Portal. Licence option is missing. Inform the administrator.");
			return false;
		}
		return super.checkPortalLicence();

	}

	/** The number that follows the named segment of the path (5 in .../Portfolio/5), or null. */
	protected Long getPathId(String segmentName)
	{
		// Only the first occurrence of the segment name counts; a negative index means the segment
		// is absent and null is returned without reading any parameter.
		int index = params.getPathSegments().indexOf(segmentName);
		return index < 0 ? null : params.getPathParamAsLong(index + 1);
	}

	/** 404: the named item with that id does not exist. */
	protected RestException notFound(String item, Object id)
	{
		return new RestException("Cannot find " + item + " with ID '" + id + "'.", 404);
	}

	/**
	 * Like the two-argument form but appends the cause's message and keeps the cause chained, so
	 * the underlying failure stays visible in logs.
	 */
	protected RestException notFound(String item, Object id, Exception cause)
	{
		return new RestException("Cannot find " + item + " with ID '" + id + "': " + cause.getMessage(), 404, cause);
	}

	/** 500: the request failed inside the server. */
	protected RestException internalError(String message, Exception cause)
	{
		return new RestException(message + ": " + cause.getMessage(), 500, cause);
	}

	/** 401: the request needs a session that it does not have. */
	protected RestException sessionError(String message)
	{
		return new RestException(message, 401);
	}

	/** 401: no user is logged in for the request. */
	protected RestException missingUserError()
	{
		return new RestException("No user is logged in.", 401);
	}

	protected void checkDataAccess(String dataProcessRight, RequestContext requestContext, Connection connection) throws RestException
	{
		// A single named right is required; any missing right ends the request with 403 rather
		// than a false result.
		if (!session.hasPermission(dataProcessRight, requestContext, connection))
		{
			// The two package prefixes are removed only for the error text, so the 403 message
			// shows the short right name while the check itself used the full name.
			String dataAcc = StringUtils.removePrefixes(dataProcessRight, new String[]
			{
				"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."
			});
			throw new RestException("User '" + session.getUserLabel() + "' has not the data access right '" + dataAcc + "'", 403);
		}
	}

	protected void checkAnyDataAccess(String[] dataProcessRights, RequestContext requestContext, Connection connection) throws RestException
	{
		// Passes when the session holds at least one of the rights; the shortened names are
		// gathered into a Set, so duplicates collapse and their order in the message is not fixed.
		if (!session.hasAnyPermission(dataProcessRights, requestContext, connection))
		{
			Set<String> dataAcc = Arrays.stream(dataProcessRights).map((dataProcRight -> {
				return StringUtils.removePrefixes(dataProcRight, new String[]
				{
					"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."
				});
			})).collect(Collectors.toSet());
			throw new RestException("User '" + session.getUserLabel() + "' has none of the data access rights " + dataAcc, 403);
		}
	}

	protected void checkAllDataAccess(String[] dataProcessRights, RequestContext requestContext, Connection connection) throws RestException
	{
		try
		{
			// The session call reports missing rights by throwing; the catch turns that into a 403
			// listing exactly the missing rights.
			session.requirePermissions(dataProcessRights, requestContext, connection);
		} catch (MissingPermissionException missingPermissionException)
		{
			throw new RestException("User '" + session.getUserLabel() + "' has not all of the data access rights " + missingPermissionException.getMissingPermissions(), 403);
		}
	}

	/**
	 * Never returns false: it returns true or throws 403. With the right held and
	 * isPublicRequestAllowed false it answers true at once; otherwise the user must have created
	 * the workflow, be able to sign it (checkForSigner), or be allowed to administer it
	 * (checkForCreator). Example: a user without the right who created workflow 12 passes for
	 * workflowId 12 in either branch.
	 */
	protected boolean checkDataAccessRight(Long workflowId, String wflDataProcRight, boolean checkForCreator, boolean checkForSigner, boolean isPublicRequestAllowed, RequestContext requestContext, Connection connection) throws RestException
	{
		if (!session.hasPermission(wflDataProcRight, requestContext, connection) || isPublicRequestAllowed)
		{
			// The created list is loaded once here and reused by both branches;
			// getWorkflowsCreatedBy serves it from the session cache when present.
			Long userId = getAccessingUserId();
			List<Workflow> createdWorkflows = null;

			try
			{
				// A database failure is only logged; createdWorkflows stays null and the null
				// checks below treat it as "not created by this user".
				createdWorkflows = getWorkflowsCreatedBy(userId, requestContext, connection);
			} catch (SQLException e)
			{
				Log.error(e);
			}

			if (checkForSigner)
			{
				// Entity ids are collected into a raw Set and tested with contains, so the match
				// depends on the Long id equality of workflowId.
				if (createdWorkflows != null && ((Set) createdWorkflows.stream().map(Entity::getEntityId).collect(Collectors.toSet())).contains(workflowId))
				{
					return true;
				}

				List<Workflow> signableWorkflows = null;

				try
				{
					// Templates the user may sign; lookup errors of any of the three kinds are
					// logged and handled as no match.
					signableWorkflows = getSignableWorkflows(userId, requestContext, connection);
				} catch (RestException | SQLException | ServiceException e)
				{
					Log.error(e);
				}

				if (signableWorkflows != null && ((Set) signableWorkflows.stream().map(Entity::getEntityId).collect(Collectors.toSet())).contains(workflowId))
				{
					return true;
				}
			}

			if (checkForCreator)
			{
				if (createdWorkflows != null && ((Set) createdWorkflows.stream().map(Entity::getEntityId).collect(Collectors.toSet())).contains(workflowId))
				{
					return true;
				}

				List<Workflow> ans = null;

				try
				{
					// Templates loaded for administration by this user; a failure leaves ans null,
					// which falls through to the 403 below.
					ans = getWorkflowsForUser(userId, requestContext, connection);
				} catch (RestException | SQLException | ServiceException e)
				{
					Log.error(e);
				}

				if (ans != null && ((Set) ans.stream().map(Entity::getEntityId).collect(Collectors.toSet())).contains(workflowId))
				{
					return true;
				}
			}

			// Reached when no membership test matched in the enabled branches, including when both
			// flags are false.
			String wflDataAcc = StringUtils.removePrefixes(wflDataProcRight, new String[]
			{
				"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."
			});
			String errorMessage = "User '" + session.getUserLabel() + "' has not the data access right '" + wflDataAcc + "'";
			throw new RestException(errorMessage, 403);
		} else
		{
			return true;
		}
	}

	/**
	 * Order of checks: missing or inactive session gives 401; holding the right gives true; then
	 * external-session rules, signer of the step, and starter, manager or observer of the
	 * portfolio. Every path that does not return true ends in the 403 at the bottom.
	 * RestExceptions thrown inside the try block are caught there and only logged, so the caller
	 * sees the generic 403 instead.
	 */
	protected boolean checkPortfolioDataAccess(WorkflPortfolio portfolio, Long portStepId, String wflDataProcRight, boolean accessableForSigner, boolean accessableForCreator, RequestContext requestContext, Connection connection) throws RestException
	{
		if (session != null && session.isActive())
		{
			if (session.hasPermission(wflDataProcRight, requestContext, connection))
			{
				return true;
			}

			if (portfolio != null)
			{
				try
				{
					if (session instanceof ExternHashHolder)
					{
						// An external session of type 10 is accepted for any non-null portfolio
						// without comparing ids.
						if (session.getSessionType() == 10)
						{
							return true;
						}

						Long portfolioIdFromSession = ((ExternHashHolder) session).getPortfolioId();
						Long workflowPortfolioStepIdFromSession = ((ExternHashHolder) session).getPortfolioStepId();
						// Other external sessions must carry both a portfolio id and a step id;
						// when both are present and match the request, access is granted, and when
						// they differ the check goes on to the user-based tests below.
						if (portfolioIdFromSession != null && workflowPortfolioStepIdFromSession != null)
						{
							if (portfolioIdFromSession.equals(portfolio.getEntityId()) && workflowPortfolioStepIdFromSession.equals(portStepId))
							{
								return true;
							}
						} else
						{
							String varDetails = "portfolioIdFromSession=" + portfolioIdFromSession + ", workflowPortfolioStepIdFromSession=" + workflowPortfolioStepIdFromSession;
							// Caught by the catch at the end of the try block, so this message
							// only reaches the log and the request ends with the generic 403.
							throw new RestException("Missing value in external signature portalsession: " + varDetails, 403);
						}
					}

					Long userId = getAccessingUserId();
					if (portStepId != null)
					{
						// results of the signer check are cached in the session per portfolio and step
						String capCheckKeyForSigner = "checkForSigner::" + portfolio.getEntityId() + "::" + portStepId;
						if (session.hasAttribute(capCheckKeyForSigner))
						{
							Boolean authorized = (Boolean) session.getAttribute(capCheckKeyForSigner);
							if (authorized)
							{
								return true;
							}
						} else
						{
							// Loaded even when accessableForSigner is false, so a step from
							// another portfolio is rejected before the creator checks run; a
							// missing step throws 404, which the catch also only logs.
							WorkflPfStep portfolioStep = getPortfolioStep(portStepId, requestContext, connection);
							if (!portfolio.getEntityId().equals(portfolioStep.getPortfolioId()))
							{
								throw new RestException("The workflow step with ID '" + portStepId + "' does not belong to the portfolio with ID '" + portfolio.getEntityId() + "'.", 403);
							}

							if (accessableForSigner && isSignerInPortfolio(portfolio, userId, portfolioStep, requestContext, connection))
							{
								// A negative result is not cached, so the signer lookup repeats on
								// the next request for the same portfolio and step.
								session.putAttribute(capCheckKeyForSigner, Boolean.TRUE);
								return true;
							}
						}
					} else if (accessableForSigner)
					{
						Log.debug("Cannot check data process right '" + wflDataProcRight + "' for starter or signer implicitely as no portfolio id and no step id were provided.");
					}

					if (accessableForCreator)
					{
						// Shared by the starter, manager and observer tests; as with the signer
						// key, only TRUE is stored, so a denied user is checked again on each
						// request.
						String capCheckKey = "checkWorkflowStarter::" + portfolio.getEntityId();
						if (session.hasAttribute(capCheckKey))
						{
							Boolean authorized = (Boolean) session.getAttribute(capCheckKey);
							if (authorized)
							{
								return true;
							}
						} else
						{
							// The starter comparison comes first because it needs no database
							// query.
							if (portfolio.getStarterUserId().equals(userId))
							{
								session.putAttribute(capCheckKey, Boolean.TRUE);
								return true;
							}

							if (isPortfolioManager(portfolio, userId, requestContext, connection))
							{
								session.putAttribute(capCheckKey, Boolean.TRUE);
								return true;
							}

							// Observers pass only for rights whose name contains ".get", so they
							// never gain rights outside that naming pattern through this path.
							if (wflDataProcRight.contains(".get") && this.isPortfolioObserver(portfolio, userId, requestContext, connection))
							{
								session.putAttribute(capCheckKey, Boolean.TRUE);
								return true;
							}
						}
					}
				} catch (ServiceException | SQLException | RestException e)
				{
					Log.error(e);
				}
			} else if (accessableForCreator)
			{
				Log.debug("Cannot check data process right '" + wflDataProcRight + "' for starter implicitly as no portfolio id was provided.");
			}

			String wflDataAcc = StringUtils.removePrefixes(wflDataProcRight, new String[]
			{
				"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."
			});
			// The portfolio's string form and the step id are added so the log and the client can
			// tell which object was refused.
			String errorMessage = "User '" + session.getUserLabel() + "' has not the data access right '" + wflDataAcc + "'" + " (portfolio=" + portfolio + ", workflow portfoliostepid=" + portStepId + ")";
			throw new RestException(errorMessage, 403);
		} else
		{
			throw new RestException("Session is null or expired.", 401);
		}
	}

	/**
	 * Runs the portfolio access check first, which throws when access is denied. Only an open
	 * portfolio with a step id has its list filtered; a closed portfolio or a missing step returns
	 * the ids unchanged. Example: ids [1,2,3] on an open portfolio where only 2 is visible for the
	 * step return [2]; if none are visible the call throws 403.
	 */
	protected List<Long> filterAccessibleDocuments(WorkflPortfolio portfolio, Long portStepId, List<Long> wflDocIds, String wflDataProcRight, boolean accessableForSigner, boolean accessableForCreator, RequestContext requestContext, Connection connection) throws SQLException, RestException, ServiceException
	{
		this.checkPortfolioDataAccess(portfolio, portStepId, wflDataProcRight, accessableForSigner, accessableForCreator, requestContext, connection);
		if (!PortfolioFinder.isClosed(portfolio) && portStepId != null)
		{
			List<Long> filteredIds = PortfolioExporter.filterDocumentIds(portfolio, portStepId, wflDocIds, accessableForSigner, false, this.session, requestContext, connection);
			if (filteredIds.isEmpty())
			{
				throw new RestException("None of the workflow documents with IDs '" + wflDocIds + "' is visible or accessible.", 403);
			} else
			{
				return filteredIds;
			}
		} else
		{
			return wflDocIds;
		}
	}

	public String getTitle(RequestContext requestContext, Connection connection)
	{
		// The same dashboard path is returned whatever the request or connection.
		return DashboardPage2.dashboardPath;
	}

	protected WorkflowConf loadWorkflowConf(Map<String, Object> attributes, RequestContext requestContext, Connection connection) throws ServiceException, SQLException
	{
		// The config belongs to the handler's org. When attributes is given it is filled with the
		// config's fields, then its property map (which overwrites keys of the same name), then
		// "sealexists", which is true when either seal config is set.
		WorkflowConf workflowConf = getWorkflowConf(this.getOrgId(), requestContext, connection);
		if (attributes != null)
		{
			attributes.putAll(toMap(workflowConf, false));
			attributes.putAll(workflowConf.getPropertyMap());
			attributes.put("sealexists", workflowConf.getSealConfig() != null || workflowConf.getRemoteSealConfig() != null);
		}

		return workflowConf;
	}

	/**
	 * A numeric "contextid" or "contextId" parameter takes precedence; only without it is
	 * "contextname" resolved. Because findContext treats numeric text as an id, contextname=12
	 * loads context 12. Returns null when neither parameter yields a context.
	 */
	protected Long getContextId(RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		Long contextId = this.getLong("contextid", "contextId");
		if (contextId != null)
		{
			return contextId;
		} else
		{
			String name = this.getParameter(new String[]
			{
				"contextname"
			});
			if (StringUtils.hasText(name))
			{
				WorkflowContext wflContext = this.findContext(name, requestContext, connection);
				if (wflContext != null)
				{
					return wflContext.getEntityId();
				}
			}

			return null;
		}
	}

	protected WorkflowContext findContext(String nameOrId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		// Numeric text is looked up by id, any other text by name within the handler's org; a name
		// made of digits therefore can never be found by name.
		return StringUtils.isNumber(nameOrId) ? this.getContextById(Long.valueOf(nameOrId), requestContext, connection) : (new WorkflowContextDao(requestContext, this.getDaoSettings())).findByNameInOrg(nameOrId, this.getOrgId(), connection);
	}

	protected WorkflowContext getContextById(Long contextId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		// The org id goes into the lookup, so a context of another org is not returned.
		return (new WorkflowContextDao(requestContext, this.getDaoSettings())).findById(contextId, this.getOrgId(), connection);
	}

	protected Long getPresetId(RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		// Same precedence as getContextId: numeric "presetid"/"presetId" first, then "presetname"
		// through findPreset, else null.
		Long presetId = this.getLong("presetid", "presetId");
		if (presetId != null)
		{
			return presetId;
		} else
		{
			String name = this.getParameter(new String[]
			{
				"presetname"
			});
			if (StringUtils.hasText(name))
			{
				WorkflowPreset preset = this.findPreset(name, requestContext, connection);
				if (preset != null)
				{
					return preset.getEntityId();
				}
			}

			return null;
		}
	}

	protected WorkflowPreset findPreset(String nameOrId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		// Digits mean an id, other text a name within the current org, exactly as in findContext.
		return StringUtils.isNumber(nameOrId) ? this.getPresetById(Long.valueOf(nameOrId), requestContext, connection) : (new WorkflowPresetDao(requestContext, this.getDaoSettings())).findByNameInOrg(nameOrId, this.getOrgId(), connection);
	}

	protected WorkflowPreset getPresetById(Long presetId, RequestContext requestContext, Connection connection) throws ServiceException, SQLException
	{
		return (new WorkflowPresetDao(requestContext, this.getDaoSettings())).findById(presetId, this.getOrgId(), connection);
	}

	/**
	 * With a null orgId the effective org id is used; if that is also null the default config is
	 * returned and the cached field is left untouched. Example: calls for org 3, then 4, then 3
	 * load three times, because each change of org replaces the single cached config.
	 */
	protected WorkflProtConf getProtocolConf(Long orgId, RequestContext requestContext, Connection connection) throws ServiceException, SQLException
	{
		if (orgId == null)
		{
			orgId = this.getEffectiveOrgId();
			if (orgId == null)
			{
				Log.debug("Org ID is null. Getting default workflow protocol config.");
				return WorkflProtConfService.getDefault(orgId);
			}
		}

		if (this.protConf != null && !orgId.equals(this.protConf.getOrgId()))
		{
			this.protConf = null;
		}

		if (this.protConf == null)
		{
			Log.debug("Getting workflow protocol config for org ID '" + orgId + "'.");
			this.protConf = (new WorkflProtConfService(requestContext, this.getDaoSettings())).loadForOrg(orgId, connection);
		} else
		{
			Log.debug("Workflow protocol config for org ID '" + orgId + "' already set.");
		}

		return this.protConf;
	}

	protected Workflow getWorkflow(Long workflowId, RequestContext requestContext, Connection connection) throws SQLException, RestException
	{
		if (workflowId == null)
		{
			throw new RestException("Cannot get workflow. Workflow ID is null.", 400);
		} else
		{
			if (this.workflows == null)
			{
				// Raw HashMap created on first use; values are typed by the field declaration.
				this.workflows = new HashMap();
			}

			if (this.workflows.get(workflowId) != null)
			{
				return this.workflows.get(workflowId);
			} else
			{
				WorkflowDao workflowDao = new WorkflowDao(requestContext, this.getDaoSettings());

				Workflow workflow;
				try
				{
					// A ServiceException from the DAO is reported as 404 with the cause attached,
					// and a null result as a plain 404.
					workflow = workflowDao.findById(workflowId, connection);
				} catch (ServiceException e)
				{
					throw this.notFound("workflow/workflow template", workflowId, e);
				}

				if (workflow == null)
				{
					throw this.notFound("workflow/workflow template", workflowId);
				} else if (!BooleanUtils.equalsNullSafe(workflow.getOrgId(), this.getOrgId()))
				{
					throw new RestException("Cannot get workflow template with ID '" + workflowId + ".", 403);
				} else
				{
					this.workflows.put(workflowId, workflow);
					return workflow;
				}
			}
		}
	}

	protected WorkflPortfolio getPortfolio(Long portfolioId, RequestContext requestContext, Connection connection) throws SQLException, RestException
	{
		// Always reads through the cache; use fetchPortfolio with useCache=false to force a fresh
		// load.
		return fetchPortfolio(portfolioId, true, requestContext, connection);
	}

	protected WorkflPortfolio loadPortfolio(Long portfolioId, RequestContext requestContext, Connection connection) throws RestException, ServiceException
	{
		try
		{
			// SQLException is logged and wrapped in a ServiceException; RestExceptions such as
			// 400, 403 or 404 pass through unchanged.
			return this.getPortfolio(portfolioId, requestContext, connection);
		} catch (SQLException e)
		{
			Log.error(e);
			throw new ServiceException("Error while fetching Workflow for workflowId " + portfolioId + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	protected WorkflPortfolio fetchPortfolio(Long portfolioId, boolean useCache, RequestContext requestContext, Connection connection) throws SQLException, RestException
	{
		if (portfolioId == null)
		{
			throw new RestException("Cannot get workflow portfolio. Workflow portfolio ID is null.", 400);
		} else
		{
			if (this.portfolios == null)
			{
				this.portfolios = new HashMap();
			}

			WorkflPortfolio portfolio;
			// With useCache false the cached entry is skipped, and the fresh copy replaces it
			// below, so later cached reads see the reloaded portfolio.
			if (useCache && this.portfolios.get(portfolioId) != null)
			{
				portfolio = this.portfolios.get(portfolioId);
				return portfolio;
			} else
			{
				PortfolioFinder portfolioFinder = new PortfolioFinder(requestContext, this.getDaoSettings());

				try
				{
					portfolio = portfolioFinder.findById(portfolioId, connection);
				} catch (ServiceException e)
				{
					throw this.notFound("workflow portfolio", portfolioId, e);
				}

				if (portfolio == null)
				{
					throw this.notFound("workflow portfolio", portfolioId);
				} else if (!BooleanUtils.equalsNullSafe(portfolio.getOrgId(), this.getOrgId()))
				{
					throw new RestException("Cannot get portfolio with ID '" + portfolioId + ".", 403);
				} else
				{
					this.portfolios.put(portfolioId, portfolio);
					return portfolio;
				}
			}
		}
	}

	protected WorkflowStep getWorkflowStep(Long workflowStepId, RequestContext requestContext, Connection connection) throws SQLException, RestException
	{
		if (workflowStepId == null)
		{
			throw new RestException("Cannot get workflow step. Workflow Step ID is null.", 400);
		} else
		{
			if (this.workflowSteps == null)
			{
				this.workflowSteps = new HashMap();
			}

			// A cached entry is returned at once, so a step loaded earlier by this instance is not
			// re-read from the database.
			if (this.workflowSteps.get(workflowStepId) != null)
			{
				return this.workflowSteps.get(workflowStepId);
			} else
			{
				WorkflowStepDao workflowStepDao = new WorkflowStepDao(requestContext, this.getDaoSettings());

				WorkflowStep workflowStep;
				try
				{
					// DAO errors map to 404 with the cause and a null result to 404, the same as
					// the portfolio lookup.
					workflowStep = workflowStepDao.findById(workflowStepId, connection);
				} catch (ServiceException e)
				{
					throw this.notFound("workflow step", workflowStepId, e);
				}

				if (workflowStep == null)
				{
					throw this.notFound("workflow step", workflowStepId);
				} else
				{
					this.workflowSteps.put(workflowStepId, workflowStep);
					return workflowStep;
				}
			}
		}
	}

	protected WorkflPfStep getPortfolioStep(Long portfolioStepId, RequestContext requestContext, Connection connection) throws SQLException, RestException
	{
		// Cached read; fetchPortfolioStep(id, false, ...) bypasses and refreshes the cache entry.
		return this.fetchPortfolioStep(portfolioStepId, true, requestContext, connection);
	}

	protected WorkflPfStep fetchPortfolioStep(Long portfolioStepId, boolean useCache, RequestContext requestContext, Connection connection) throws SQLException, RestException
	{
		if (portfolioStepId == null)
		{
			throw new RestException("Cannot get workflow portfolio step. Workflow Step ID is null.", 400);
		} else
		{
			if (this.portfolioSteps == null)
			{
				this.portfolioSteps = new HashMap();
			}

			// The null id check comes first, so both cached and uncached calls answer 400 for a
			// null id.
			if (useCache && this.portfolioSteps.get(portfolioStepId) != null)
			{
				return this.portfolioSteps.get(portfolioStepId);
			} else
			{
				WflPfStepDao portfolioStepDao = new WflPfStepDao(requestContext, this.getDaoSettings());

				WorkflPfStep portfolioStep;
				try
				{
					portfolioStep = portfolioStepDao.findById(portfolioStepId, connection);
				} catch (ServiceException e)
				{
					throw this.notFound("workflow step", portfolioStepId, e);
				}

				if (portfolioStep == null)
				{
					throw this.notFound("workflow step", portfolioStepId);
				} else
				{
					this.portfolioSteps.put(portfolioStepId, portfolioStep);
					return portfolioStep;
				}
			}
		}
	}

	/**
	 * Query by example on the template id: no entry returns null (not an error), one entry is
	 * returned, and two or more give 500 because exactly one is expected per template.
	 */
	protected WorkflDocAccess getDocTemplateAccess(Long documentTemplateId, RequestContext requestContext, Connection connection) throws RestException, SQLException
	{
		if (documentTemplateId == null)
		{
			throw new RestException("Cannot get workflow template document access entry. The workflow template document ID is null.", 400);
		} else
		{
			WflDocAccessDao dao = new WflDocAccessDao(requestContext, this.getDaoSettings());
			WorkflDocAccess qbeAccess = new WorkflDocAccess();
			qbeAccess.setDocTmpltId(documentTemplateId);
			List<WorkflDocAccess> foundAccessEntries = dao.findByExample(qbeAccess, connection);
			if (foundAccessEntries.isEmpty())
			{
				return null;
			} else if (foundAccessEntries.size() != 1)
			{
				throw new RestException("Found " + foundAccessEntries.size() + " workflow template doc access entries for ID. Must be exactly 1! (workflDocTmpltId=" + documentTemplateId + ")", 500);
			} else
			{
				return foundAccessEntries.get(0);
			}
		}
	}

	/**
	 * Looks up the access entry by both document id and step id; zero matches give null, more than
	 * one give 500, and a null document or step gives 400 before any query.
	 */
	protected WorkflPfDocAccess getDocumentAccess(Long documentId, WorkflPfStep portfolioStep, RequestContext requestContext, Connection connection) throws RestException, SQLException
	{
		if (documentId == null)
		{
			throw new RestException("Cannot get workflow document access entry. The workflow document id is null.", 400);
		} else if (portfolioStep == null)
		{
			throw new RestException("Cannot get workflow document access entry for workflow step. Workflow step id is null.", 400);
		} else
		{
			WorkflPfDocAccessDao portfolioDocumentAccessDao = new WorkflPfDocAccessDao(requestContext, this.getDaoSettings());
			WorkflPfDocAccess qbeAccess = new WorkflPfDocAccess();
			qbeAccess.setDocumentId(documentId);
			qbeAccess.setPortfolioStepId(portfolioStep.getEntityId());
			List<WorkflPfDocAccess> foundAccessEntries = portfolioDocumentAccessDao.findByExample(qbeAccess, connection);
			if (foundAccessEntries.isEmpty())
			{
				return null;
			} else if (foundAccessEntries.size() != 1)
			{
				throw new RestException("Found " + foundAccessEntries.size() + " workflow doc access entries for ID. Must be exactly 1!" + " (workflowStepId=" + portfolioStep.getEntityId() + ", workflDocumentId=" + documentId + ")", 500);
			} else
			{
				return foundAccessEntries.get(0);
			}
		}
	}

	/**
	 * Builds one map per action type, keyed by type code in the order findAll returns them, each
	 * holding the type's fields plus "enabled", "available" and a localized "wflactiontypename".
	 */
	protected Map<Integer, Object> getActionTypes(RequestContext requestContext, Connection connection) throws SQLException
	{
		Map<Integer, Object> actionTypes = new LinkedHashMap();
		Licence licence = requestContext.getLicence();
		ActionTypeRules readDao = new ActionTypeRules(requestContext, this.getDaoSettings());
		List<WorkflActionType> foundTypes = readDao.findAll(connection);
		if (foundTypes != null)
		{
			// The handler's language selects the localized name put under "wflactiontypename".
			String namesType = this.getLanguage();
			Iterator typeIterator = foundTypes.iterator();

			while (typeIterator.hasNext())
			{
				WorkflActionType type = (WorkflActionType) typeIterator.next();
				Map<String, Object> actionType = toMap(type, false);
				boolean enabled = false;
				boolean available = false;
				// Codes 1 to 5, 19, 21 and 24 are always enabled and available; 20, 22 and 23
				// follow their licence flag for both; 8, 9, 17 and 18 need the remote signature
				// licence. Any other code, including 6, 7 and 10 to 16, is logged and left
				// disabled and unavailable.
				switch (type.getTypeCode())
				{
					case 1:
					case 2:
					case 19:
					case 21:
						enabled = true;
						available = true;
						break;
					case 3:
						enabled = true;
						available = true;
						break;
					case 4:
						enabled = true;
						available = true;
						break;
					case 5:
						enabled = true;
						available = true;
						break;
					case 6:
					case 7:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					default:
						Log.debug("Unknown WorkflActionType found: " + type.getTypeCode());
						break;
					case 8:
					case 9:
					case 17:
					case 18:
						// Enabled follows the licence alone; available also needs at least one
						// remote provider of this type in the org. Example: licence on and a count
						// of 0 give enabled true, available false. A failed count is logged and
						// leaves available false.
						enabled = licence.isRemoteSignatureEnabled();
						if (enabled)
						{
							RemoteSigProvDao remoteSigProvDao = new RemoteSigProvDao(requestContext, this.getDaoSettings());

							try
							{
								long countActions = remoteSigProvDao.countByType(type.getTypeCode(), this.getOrgId(), connection);
								available = countActions > 0L;
							} catch (Exception e)
							{
								Log.error(e);
							}
						}
						break;
					case 20:
						enabled = licence.isActionTypeLicensed20();
						available = enabled;
						break;
					case 22:
						enabled = licence.isActionTypeLicensed22();
						available = enabled;
						break;
					case 23:
						enabled = licence.isActionTypeLicensed23();
						available = enabled;
						break;
					case 24:
						enabled = true;
						available = true;
				}

				actionType.put("enabled", enabled);
				actionType.put("available", available);
				actionType.put("wflactiontypename", ActionTypeNames.getDocSignerName(type.getTypeCode(), namesType, this.getOrgId()));
				actionTypes.put(type.getTypeCode(), actionType);
			}
		}

		return actionTypes;
	}

	protected WorkflDocTmplt getDocTemplate(Long docTemplateId, boolean useCache, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		WorkflowDocTmpltService docTmpltService = new WorkflowDocTmpltService(requestContext, this.getDaoSettings());
		// useCache is passed to the service; a null result becomes 404 rather than a null return.
		WorkflDocTmplt docTmplt = docTmpltService.load(docTemplateId, useCache, connection);
		if (docTmplt == null)
		{
			throw this.notFound("workflow template document", docTemplateId);
		} else
		{
			return docTmplt;
		}
	}

	protected WorkflDocument getDocument(Long documentId, boolean useCache, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		// As with templates, a missing document is reported as 404 so callers never receive null.
		WorkflDocument document = (new WorkflDocumentDao(requestContext, this.getDaoSettings())).load(documentId, useCache, connection);
		if (document == null)
		{
			throw this.notFound("workflow document", documentId);
		} else
		{
			return document;
		}
	}

	protected boolean isPortfolioManager(WorkflPortfolio portfolio, Long userIdId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		// Checks only the manager list; the result is cached under a key that records the manager
		// and observer flags.
		return this.isManagerOrObserver(portfolio, userIdId, true, false, requestContext, connection);
	}

	protected boolean isPortfolioObserver(WorkflPortfolio portfolio, Long userIdId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		// Checks only the observer list, cached separately from the manager result because the key
		// includes both flags.
		return this.isManagerOrObserver(portfolio, userIdId, false, true, requestContext, connection);
	}

	/**
	 * Null portfolio or user gives false without touching the session cache. Both true and false
	 * results are stored in the session, so membership changes made later in the same session are
	 * not seen here.
	 */
	private final boolean isManagerOrObserver(WorkflPortfolio portfolio, Long userIdId, boolean checkPortfolioManager, boolean checkPortfolioObserver, RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		if (portfolio == null)
		{
			return false;
		} else if (userIdId == null)
		{
			return false;
		} else
		{
			// Example key for portfolio 7, user 5, manager only:
			// "isUserPortfolioManagerOrObserver::7::userIdId::5::true::false".
			String managerKey = "isUserPortfolioManagerOrObserver::" + portfolio.getEntityId() + "::userIdId::" + userIdId + "::" + checkPortfolioManager + "::" + checkPortfolioObserver;
			if (session.hasAttribute(managerKey))
			{
				Boolean manager = (Boolean) session.getAttribute(managerKey);
				return manager;
			} else
			{
				List<PortfolioMember> members = new ArrayList();
				if (checkPortfolioManager)
				{
					PortfolioManagerWriter managerWriter = new PortfolioManagerWriter(requestContext, this.getDaoSettings());
					WorkflPfManager managerQbe = new WorkflPfManager();
					managerQbe.setPortfolioId(portfolio.getEntityId());
					members.addAll(managerWriter.findByExample(managerQbe, connection));
				}

				if (checkPortfolioObserver)
				{
					PortfolioObserverWriter observerWriter = new PortfolioObserverWriter(requestContext, this.getDaoSettings());
					WorkflPfObserver observerQbe = new WorkflPfObserver();
					observerQbe.setPortfolioId(portfolio.getEntityId());
					members.addAll(observerWriter.findByExample(observerQbe, connection));
				}

				// No members at all is cached as FALSE before any identity or group lookup is
				// done.
				if (CollectionHelpers.isEmpty(members))
				{
					session.putAttribute(managerKey, Boolean.FALSE);
					return false;
				} else
				{
					// Loaded before the loop; with no such record the group lookup yields an empty
					// set, so external-group members cannot match.
					SecSignID secSignIdIdRequired = getSecSignIdByUserIdId(userIdId, requestContext, connection);
					UserGroupDao userGroupDao = new UserGroupDao(requestContext, this.getDaoSettings());
					Set<Long> groupIds = null;
					Iterator memberIterator = members.iterator();

					while (memberIterator.hasNext())
					{
						PortfolioMember member = (PortfolioMember) memberIterator.next();
						if (userIdId.equals(member.getUserIdId()))
						{
							session.putAttribute(managerKey, Boolean.TRUE);
							return true;
						}

						if (member.getUserGroupId() != null)
						{
							// A member with an internal group is tested only against that group;
							// continue skips the external group test for that member.
							if (userGroupDao.isMember(userIdId, member.getUserGroupId(), connection))
							{
								session.putAttribute(managerKey, Boolean.TRUE);
								return true;
							}
							continue;
						}

						if (member.getExternalGroupId() != null)
						{
							// External group ids are fetched at most once per call and only when a
							// member needs them.
							if (groupIds == null)
							{
								groupIds = this.getUserGroupIds(secSignIdIdRequired, requestContext, connection);
							}

							if (groupIds.contains(member.getExternalGroupId()))
							{
								session.putAttribute(managerKey, Boolean.TRUE);
								return true;
							}
						}
					}

					session.putAttribute(managerKey, Boolean.FALSE);
					return false;
				}
			}
		}
	}

	/**
	 * Null portfolio or step gives false. Without a user id only an external session can match,
	 * and only when both its stored step id and portfolio id equal the given ones. With a user id,
	 * findMatchingSigner decides, and both outcomes are cached per portfolio, user and step.
	 */
	protected boolean isSignerInPortfolio(WorkflPortfolio portfolio, Long userIdId, WorkflPfStep workflowPortfolioStep, RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		if (portfolio != null && workflowPortfolioStep != null)
		{
			if (userIdId == null)
			{
				if (this.session instanceof ExternHashHolder)
				{
					Long workflowPortfolioStepIdFromSession = ((ExternHashHolder) this.session).getPortfolioStepId();
					Long portfolioIdFromSession = ((ExternHashHolder) this.session).getPortfolioId();
					if (!workflowPortfolioStep.getEntityId().equals(workflowPortfolioStepIdFromSession))
					{
						return false;
					}

					return portfolio.getEntityId().equals(portfolioIdFromSession);
				}

				return false;
			} else
			{
				String capCheckKey = "isUserSignerInPortfolio::" + portfolio.getEntityId() + "::userIdId::" + userIdId + "::workflowPortfolioStep::" + workflowPortfolioStep.getEntityId();
				if (this.session.hasAttribute(capCheckKey))
				{
					Boolean isSigner = (Boolean) this.session.getAttribute(capCheckKey);
					return isSigner;
				} else
				{
					WflPfStepSigner signer = this.findMatchingSigner(portfolio, workflowPortfolioStep, userIdId, requestContext, connection);
					Boolean isSigner = signer != null;
					this.session.putAttribute(capCheckKey, isSigner);
					return isSigner;
				}
			}
		} else
		{
			return false;
		}
	}

	// A matching primary signer is taken at once, otherwise the last matching entry.
	protected WflPfStepSigner getSigner(WorkflPortfolio portfolio, WorkflPfStep portfolioStep, boolean useFirstAsDefault, RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException
	{
		// All signer entries of the step in this portfolio; an empty list ends with 404 whatever
		// useFirstAsDefault says.
		PortfolioStepSignerDao portfolioStepSingerDao = new PortfolioStepSignerDao(requestContext, this.getDaoSettings());
		List<WflPfStepSigner> signers = portfolioStepSingerDao.findByStep(portfolioStep.getEntityId(), portfolio.getEntityId(), connection);
		if (signers.isEmpty())
		{
			throw new RestException("Found no signer in database for workflow portfolio step with ID '" + portfolioStep.getEntityId() + "' in portfolio with ID '" + portfolio.getEntityId() + "'.", 404);
		} else
		{
			WflPfStepSigner answer = null;

			if (this.session instanceof ExternHashHolder)
			{
				String email = ((ExternHashHolder) this.session).getEmail();

				// For external sessions only external signer entries with an email are compared,
				// case-insensitively, to the session email; non-matching entries are logged as
				// warnings.
				for (WflPfStepSigner signer : signers)
				{
					SignerType signerType = new SignerType(signer.getSignerType().intValue());
					if (signerType.isExternal() && signer.getEmail() != null)
					{
						if (signer.getEmail().equalsIgnoreCase(email))
						{
							answer = signer;
							if (signer.isPrimary())
							{
								break;
							}
						} else
						{
							Log.warn("Found external signer in workflow step with ID '" + portfolioStep.getEntityId() + "' but it does not match the email address from external session '" + email + "'.");
						}
					}
				}
			} else
			{
				Long userIdId = this.getAccessingUserId();
				// Internal group ids of the user are loaded lazily, at most once per call.
				Set<Long> groupIds = null;

				for (WflPfStepSigner signer : signers)
				{
					// The user id test comes first, so for an entry with a user id the group
					// branches are not tried.
					if (signer.getUserIdId() != null && signer.getUserIdId().equals(userIdId))
					{
						answer = signer;
						if (signer.isPrimary())
						{
							break;
						}
					} else if (signer.getUserGroupId() != null)
					{
						if (groupIds == null)
						{
							UserGroupDao userGroupDao = new UserGroupDao(requestContext, this.getDaoSettings());
							groupIds = userGroupDao.getGroupIdsOfUser(userIdId, connection);
						}

						if (groupIds.contains(signer.getUserGroupId()))
						{
							answer = signer;
							if (signer.isPrimary())
							{
								break;
							}
						}
					} else if (signer.getExternalGroupId() != null)
					{
						// A new directory service is set up and queried for every external-group
						// entry, since these results are not stored between iterations.
						DirectoryServices ds = DirectoryServices.forContext(this.session, this.getOrgId())
								.activateTypeFor(DirectoryType.LDAP, Integer.valueOf(14))
								.activateType(DirectoryType.AZUREAD)
								.withContext(this.session.getAttributes());

						List<DirectoryUser> externalUserGroups = ds.listGenericUserGroups(userIdId, connection, false);
						if (!CollectionHelpers.isEmpty(externalUserGroups))
						{
							Long groupId = signer.getExternalGroupId();
							// External ids are Optional; entries without one are dropped before
							// comparing with the signer's external group id.
							boolean groupIdMatch = externalUserGroups.stream().map(DirectoryUser::getExternalId).filter(Optional::isPresent).map(Optional::get).anyMatch(groupId::equals);
							if (groupIdMatch)
							{
								answer = signer;
								if (signer.isPrimary())
								{
									break;
								}
							}
						}
					}
				}
			}

			if (answer == null)
			{
				// With useFirstAsDefault, a user who matches no entry still gets the first signer
				// of the step rather than an error.
				if (useFirstAsDefault)
				{
					return signers.get(0);
				} else
				{
					String userIdLabel;
					if (this.session instanceof ExternHashHolder)
					{
						userIdLabel = ((ExternHashHolder) this.session).getEmail();
					} else
					{
						// Internal users are named by display name in the 404 text, external ones
						// by their session email.
						userIdLabel = this.getUserDisplayName(this.getAccessingUserId(), requestContext, connection);
					}

					throw new RestException("Found no signer workflow step with ID '" + portfolioStep.getEntityId() + "' in portfolio with ID '" + portfolio.getEntityId() + "' for user '" + userIdLabel + "'. The user is not a signer of the step in this portfolio.", 404);
				}
			} else
			{
				return answer;
			}
		}
	}

	protected List<WflPfStepSigner> getSigners(WorkflPfStep portfolioStep, Long portfolioId, RequestContext requestContext, Connection connection) throws ServiceException, SQLException
	{
		PortfolioStepSignerDao portfolioStepSingerDao = new PortfolioStepSignerDao(requestContext, this.getDaoSettings());
		// Returns the DAO's list as is, without any matching against the current user.
		return portfolioStepSingerDao.findByStep(portfolioStep.getEntityId(), portfolioId, connection);
	}

	/**
	 * Returns the first signer entry in list order that matches the user, with no preference for
	 * primary entries, or null. Ignored signer types are skipped. A null step is accepted only
	 * when the portfolio allows signers without a step; then all signers of the portfolio are
	 * searched.
	 */
	protected WflPfStepSigner findMatchingSigner(WorkflPortfolio portfolio, WorkflPfStep portfolioStep, Long userIdId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException
	{
		if (portfolio != null && (BooleanUtils.isTrue(portfolio.getSignersWithoutStep()) || portfolioStep != null))
		{
			PortfolioStepSignerDao portfolioStepSingerDao = new PortfolioStepSignerDao(requestContext, this.getDaoSettings());
			List<WflPfStepSigner> signers;
			// With the flag set and a step given, the step's signers are used; the guard above
			// ensures the step is non-null on this path.
			if (BooleanUtils.toBoolean(portfolio.getSignersWithoutStep()) && portfolioStep == null)
			{
				signers = portfolioStepSingerDao.findByPortfolio(portfolio.getEntityId(), connection);
			} else
			{
				signers = portfolioStepSingerDao.findByStep(portfolioStep.getEntityId(), portfolio.getEntityId(), connection);
			}

			if (signers.isEmpty())
			{
				return null;
			} else
			{
				Set<Long> usedSps = new HashSet();
				// Loaded once per call and used for name-based matches and external group lookups;
				// it may be null.
				SecSignID secSignIdIdRequired = getSecSignIdByUserIdId(userIdId, requestContext, connection);
				Iterator signerIterator = signers.iterator();

				while (signerIterator.hasNext())
				{
					WflPfStepSigner signer = (WflPfStepSigner) signerIterator.next();
					SignerType signerType = new SignerType(signer.getSignerType().intValue());
					if (!signerType.isIgnored())
					{
						Long wflPortStepSpId = signer.getStepSignerId();
						if (!signerType.isUser() && !signerType.isSecSignId())
						{
							if (signerType.isExternal())
							{
								// External entries can only match inside an external session, by
								// case-insensitive email.
								if (this.session instanceof ExternHashHolder)
								{
									String email = ((ExternHashHolder) this.session).getEmail();
									if (signer.getEmail().equalsIgnoreCase(email) && !usedSps.contains(wflPortStepSpId))
									{
										return signer;
									}
								}
							} else if (signerType.isUserGroup() || signerType.isExternalGroup())
							{
								if (signer.getUserGroupId() != null)
								{
									UserGroupDao userGroupDao = new UserGroupDao(requestContext, this.getDaoSettings());
									// Internal group entries match when the user id appears in the
									// group's member ids; a null member array means no match.
									Long[] memberIds = userGroupDao.getMemberIds(signer.getUserGroupId(), connection);
									if (memberIds != null)
									{
										for (Long memberId : memberIds)
										{
											if (memberId.equals(userIdId) && !usedSps.contains(wflPortStepSpId))
											{
												return signer;
											}
										}
									}
								} else if (signer.getExternalGroupId() != null)
								{
									// External group entries compare the group id with the
									// directory groups of the user's ID record; an empty or
									// missing set means no match.
									Set<Long> authorizedExtGroups = this.getUserGroupIds(secSignIdIdRequired, requestContext, connection);
									if (CollectionHelpers.isNotEmpty(authorizedExtGroups) && authorizedExtGroups.contains(signer.getExternalGroupId()))
									{
										return signer;
									}
								}
							}
						} else
						{
							Long signerUserId = signer.getUserIdId();
							// User and ID entries match first by user id; otherwise by
							// case-insensitive equality of the stored ID name with the user's
							// record name, when both are present.
							if (signerUserId == null || !signerUserId.equals(userIdId))
							{
								if (!StringUtils.isEmpty(signer.getSecSignIdName()) && secSignIdIdRequired != null && secSignIdIdRequired.getUserName().equalsIgnoreCase(signer.getSecSignIdName()) && !usedSps.contains(wflPortStepSpId))
								{
									return signer;
								}
								continue;
							}

							if (usedSps.contains(wflPortStepSpId))
							{
								continue;
							}

							return signer;
						}
					}
				}

				return null;
			}
		} else
		{
			return null;
		}
	}

	protected Set<Long> getUserGroupIds(SecSignID secSignIdIdRequired, RequestContext requestContext, Connection connection) throws ServiceException
	{
		// May be null, since fetchUserGroups returns null on a missing ID record or on failure;
		// that case yields an empty set.
		List<? extends DirectoryUser> userGroups = this.getUserGroups(secSignIdIdRequired, requestContext, connection);
		Set<Long> groupIds = new HashSet();
		if (!CollectionHelpers.isEmpty(userGroups))
		{
			Iterator groupIterator = userGroups.iterator();

			while (groupIterator.hasNext())
			{
				DirectoryUser group = (DirectoryUser) groupIterator.next();
				// Each directory group is turned into a Long group id through
				// createGenericUserGroup with the same connection.
				groupIds.add(group.createGenericUserGroup(connection));
			}
		}

		return groupIds;
	}

	protected List<? extends DirectoryUser> getUserGroups(SecSignID secSignIdIdRequired, RequestContext requestContext, Connection connection)
	{
		return fetchUserGroups(secSignIdIdRequired, this.session, this.getOrgId(), requestContext, this.getDaoSettings(), connection);
	}

	/**
	 * Static so it can be called without a handler instance. A null ID record returns null without
	 * querying; any exception is logged and also returns null, so callers must handle null.
	 */
	public static List<? extends DirectoryUser> fetchUserGroups(SecSignID secSignIdIdRequired, AbstractServerSession serverSession, Long orgId, RequestContext requestContext, DaoSettings daoSettings, Connection connection)
	{
		if (secSignIdIdRequired != null)
		{
			try
			{
				DirectoryServices directoryServices = DirectoryServices.forContext(serverSession, orgId)
						.activateTypeFor(DirectoryType.LDAP, Integer.valueOf(14))
						.activateType(DirectoryType.AZUREAD)
						.withContext(serverSession.getAttributes());
				// Groups are listed by the record's user name; the null argument is passed
				// straight to the directory service.
				return directoryServices.listDirectoryGroups(secSignIdIdRequired.getUserName(), null, connection, false);
			} catch (Exception e)
			{
				Log.error("Cannot get generic user group ids to check for portfolios the user need to sign.");
				Log.error(e);
				return null;
			}
		}
		return null;
	}

	protected DirectoryUser findExternalUserGroup(String extGroupName, RequestContext requestContext, Connection connection) throws ServiceException
	{
		// Unlike the other directory lookups here, the context comes from the session's portal
		// context and not from its attribute map.
		DirectoryServices ds = DirectoryServices.forContext(this.session, this.getOrgId())
				.activateTypeFor(DirectoryType.LDAP, Integer.valueOf(14))
				.activateType(DirectoryType.AZUREAD)
				.withContext(this.session.getPortalContext());
		List<DirectoryUser> extgroups = ds.listGroupsByName(extGroupName, connection, false);
		if (CollectionHelpers.isNotEmpty(extgroups))
		{
			// Several groups with the same name are logged as a warning and the first one is used;
			// none gives null.
			if (extgroups.size() > 1)
			{
				Log.warn("Found more than one matching external user group for name '" + extGroupName + "'");
			}

			return extgroups.get(0);
		} else
		{
			return null;
		}
	}

	protected List<Workflow> getSignableWorkflows(Long userIdId, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException
	{
		SecSignID secSignIdIdRequired = this.getSecSignIdByUserIdId(userIdId, requestContext, connection);
		// The user's ID record is resolved first and handed to the template loader together with
		// the session and org.
		return WorkflowTemplateLoader.loadTemplatesForAccess(secSignIdIdRequired, this.session, this.getOrgId(), requestContext, this.getDaoSettings(), connection);
	}

	protected List<Workflow> getWorkflowsCreatedBy(Long userIdId, RequestContext requestContext, Connection connection) throws SQLException, RestException
	{
		String attKey = "UserCreated";
		// Session cache per user under the "UserCreated" key; refreshAll clears it for all
		// sessions of the org.
		Optional<List<Workflow>> optList = this.session.getTemplates(userIdId, attKey);
		if (optList.isPresent())
		{
			Log.debug("Found workflow templates created by user " + userIdId + " in session cache.");
			return (List) optList.get();
		} else
		{
			UserId user = this.getUserId(userIdId, requestContext, connection);
			Log.info("Get workflow templates created by user " + user);
			WorkflowDao wflReader = new WorkflowDao(requestContext, this.getDaoSettings());
			Workflow wflQbe = new Workflow();
			// Query by example: templates of this org created by the user and not marked deleted.
			wflQbe.setOrgId(this.getOrgId());
			wflQbe.setCreatorUserId(userIdId);
			wflQbe.setTemplate(true);
			wflQbe.setDeleted(false);
			List<Workflow> wflTmplts = wflReader.findByExample(wflQbe, connection);
			// cached for 30 minutes
			this.session.putTemplates(userIdId, attKey, wflTmplts, 1800000L);
			Log.info("Found " + CollectionHelpers.sizeOf(wflTmplts) + " workflow templates created by user " + user);
			return wflTmplts;
		}
	}

	protected List<Workflow> getWorkflowsForUser(Long userIdId, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException
	{
		SecSignID secSignIdIdRequired = this.getSecSignIdByUserIdId(userIdId, requestContext, connection);
		return WorkflowTemplateLoader.loadTemplatesForAdmin(secSignIdIdRequired, this.session, this.getOrgId(), requestContext, this.getDaoSettings(), connection);
	}

	protected void refreshAll() throws RestException
	{
		// Clears the cached template lists of every session in the org, so the next access check
		// reloads them; the local variable shadows the session field.
		Iterator sessions = serviceContext.getSessionIterator(this.getOrgId());

		while (sessions.hasNext())
		{
			AbstractServerSession session = (AbstractServerSession) sessions.next();
			session.clearTemplates();
		}

	}

	protected Map<String, Object> getDocumentInfo(PatternPart documentPattern, Number workflowDocId, Float width, boolean pdfToPng, boolean pdfToText, boolean usePdfIfPossible, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException
	{
		// The access check runs before any lookup. The context is then looked up with the pattern
		// id as context id, and the view options are handed through unchanged.
		this.checkDocumentAccess(documentPattern, requestContext, connection);
		WorkflowContextDao workflowContextDao = new WorkflowContextDao(requestContext, this.getDaoSettings());
		WorkflowContext origWorkflCxt = workflowContextDao.findById(documentPattern.getPatternId(), this.getOrgId(), connection);
		return this.buildDocumentInfo(documentPattern, origWorkflCxt, workflowDocId, width, pdfToPng, pdfToText, usePdfIfPossible, requestContext, connection);
	}

	protected Map<String, Object> getDocumentInfo(PatternPart documentPattern, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException
	{
		this.checkDocumentAccess(documentPattern, requestContext, connection);
		// Same access check, then the basic info with dates left unencoded.
		return this.buildDocumentInfo(documentPattern, false, requestContext, connection);
	}

	/** The document's attributes (dates as text when encodeDates), its pattern and whether it may be signed. */
	protected Map<String, Object> buildDocumentInfo(PatternPart documentPattern, boolean encodeDates, RequestContext requestContext, Connection connection)
	{
		Map<String, Object> info = toMap(documentPattern, encodeDates);
		// These keys are set after toMap, so they overwrite any fields of the same name from the
		// pattern.
		info.put("id", documentPattern.getId());
		info.put("patternid", documentPattern.getPatternId());
		info.put("signable", documentPattern.isSignable());
		return info;
	}

	/**
	 * The document's info with the workflow document and the context it came from. The view options (width, PDF as
	 * image or text) need a PDF renderer, which this server has none of; they are not applied.
	 */
	protected Map<String, Object> buildDocumentInfo(PatternPart documentPattern, WorkflowContext workflowContext, Number workflowDocId, Float width, boolean pdfToPng, boolean pdfToText, boolean usePdfIfPossible, RequestContext requestContext, Connection connection)
	{
		Map<String, Object> info = this.buildDocumentInfo(documentPattern, false, requestContext, connection);
		info.put("workflowdocid", workflowDocId);
		// A null context leaves "contextid" and "contextname" present with null values.
		info.put("contextid", workflowContext == null ? null : workflowContext.getContextId());
		info.put("contextname", workflowContext == null ? null : workflowContext.getName());
		return info;
	}

	/**
	 * A null session gives 401. An external session is refused with 403 only when the pattern
	 * exists and does not allow external access; a missing pattern id or pattern lets the request
	 * through.
	 */
	private final void checkDocumentAccess(PatternPart documentPattern, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		if (this.session == null)
		{
			throw this.sessionError("Cannot get document information. Session is null.");
		} else
		{
			if (documentPattern != null && documentPattern.getPatternId() != null)
			{
				// The DAO is built with null settings, unlike the other DAOs here, which use
				// getDaoSettings.
				WorkflDocPatternDao docPatternService = new WorkflDocPatternDao(requestContext, null);
				WorkflDocPattern docPattern = docPatternService.findById(documentPattern.getPatternId(), connection);
				if (docPattern != null && AbstractServerSession.isExternalSession(this.session) && !docPattern.isExternalAccessAllowed())
				{
					throw new RestException("The user is not allowed to get document information.", 403);
				}
			}

		}
	}

	protected Long findUserGroupId(String name, boolean useLowerCaseMatch, RequestContext requestContext, Connection connection) throws SQLException, RestException
	{
		Long groupId = null;
		UserGroupDao userGroupDao = new UserGroupDao(requestContext, this.getDaoSettings());

		try
		{
			// Exact name match within the org comes first; any exception becomes a 500 with the
			// cause attached.
			groupId = userGroupDao.findIdByName(name, this.getOrgId(), connection);
		} catch (Exception e)
		{
			Log.error(e);
			throw this.internalError("Cannot find user group with name '" + name + "'", e);
		}

		if (groupId == null && useLowerCaseMatch)
		{
			// Fallback only when the exact match found nothing and it was asked for: the name is
			// lowercased and compared with LOWER applied to the stored name. Example: "Sales"
			// finds a group stored as "SALES"; with several matches the first is returned.
			String groupName = name.toLowerCase();
			UserGroup userGroupQbe = new UserGroup();

			try
			{
				userGroupQbe.addWhereFunctionPattern("name", Entity.FUNCTION_LOWER);
			} catch (InvalidStateException e)
			{
				throw this.internalError("Cannot set QBE pattern 'func lower' for user groups", e);
			}

			userGroupQbe.setName(groupName);
			userGroupQbe.setOrgId(this.getOrgId());
			List<UserGroup> foundGroups = userGroupDao.findByExample(userGroupQbe, connection);
			if (!foundGroups.isEmpty())
			{
				Log.debug("Found " + foundGroups.size() + " usergroups with lower case name '" + groupName + "'");
				return foundGroups.get(0).getId();
			}
		}

		return groupId;
	}

	protected Long getCurrentUserId(boolean throwExcIfNull, RequestContext requestContext, Connection connection) throws RestException
	{
		// A numeric "User" parameter takes precedence. Otherwise the ID label parameter is
		// resolved to its record; an unknown label gives 404. With neither, the result is null, or
		// 401 when throwExcIfNull is set.
		Long currentUserId = this.getLongParam("User");
		if (currentUserId == null)
		{
			String secSignIdLabel = this.getStringParam("SecSignId");
			if (StringUtils.hasText(secSignIdLabel))
			{
				SecSignID secSignId = getSecSignId(secSignIdLabel, requestContext, connection);
				if (secSignId == null)
				{
					throw this.notFound("SecSignID", (Object) secSignIdLabel);
				}

				currentUserId = secSignId.getUserIdId();
			}
		}

		if (currentUserId == null && throwExcIfNull)
		{
			throw this.missingUserError();
		} else
		{
			return currentUserId;
		}
	}
}
