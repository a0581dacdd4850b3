package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;

/**
 * Copies a workflow's managers and observers onto a portfolio, inserting one portfolio row per
 * distinct entry.
 */
public class PortfolioCopier {

    /**
     * Duplicates the workflow managers to the portfolio
     *
     * @param workflowId       the workflow id
     * @param portfolioId      the portfolio id
     * @param extraManagerList the extra manager objects
     * @param connection       the database connection
     * @throws SQLException  if a database access error occurs
     * @throws RestException if a manager cannot be copied
     */
    public static void copyManagers(final Long workflowId,
                                    final Long portfolioId,
                                    final List<WorkflowManager> extraManagerList,
                                    final Connection connection) throws SQLException, RestException {
        final RequestContext context = RequestContext.current();

        WorkflowManagerFinder workflowManagerFinder = new WorkflowManagerFinder(context, null);
        WorkflowManager exampleWorkflowManager = new WorkflowManager();
        exampleWorkflowManager.setWorkflowId(workflowId);
        // The finder result is wrapped in a new list so extra entries can be appended to it.
        List<WorkflowManager> existingManagerList = new ArrayList<>(workflowManagerFinder.findByExample(exampleWorkflowManager, connection));

        if (CollectionHelpers.isNotEmpty(extraManagerList)) {
            // When the workflow has no managers, the caller's list is used as is. It is only read
            // afterwards.
            if (existingManagerList.isEmpty()) {
                existingManagerList = extraManagerList;
            } else {
                existingManagerList.addAll(extraManagerList);
            }
        }

        if (CollectionHelpers.isNotEmpty(existingManagerList)) {
            // Duplicates between stored and extra managers are removed using WorkflowManager's
            // equals.
            List<WorkflowManager> managerList = existingManagerList.stream().distinct().collect(Collectors.toList());

            PortfolioManagerWriter portfolioManagerWriter = new PortfolioManagerWriter(context, null);
            for (WorkflowManager manager : managerList) {
                WorkflPfManager portfolioManager = new WorkflPfManager();
                AbstractDao.copyProperties(manager, portfolioManager);
                // The portfolio id is set after copying so the copied properties cannot replace
                // it.
                portfolioManager.setPortfolioId(portfolioId);

                try {
                    // The first failed insert aborts the loop as a RestException. Rows already
                    // inserted on this connection are left to the caller's transaction handling.
                    portfolioManagerWriter.insert(portfolioManager, connection);
                } catch (DatabaseException | ServiceException | SQLException e) {
                    throw new RestException("Cannot copy workflow manager to portfolio manager", e);
                }
            }
        }
    }

    /**
     * Duplicates the workflow observers to the portfolio
     *
     * @param workflowId        the workflow id
     * @param portfolioId       the portfolio id
     * @param extraObserverList the extra observer objects
     * @param context           the request context
     * @param connection        the database connection
     * @throws SQLException  if a database access error occurs
     * @throws RestException if an observer cannot be copied
     */
    public static void copyObservers(@NotNull final Long workflowId,
                                     @NotNull final Long portfolioId,
                                     @NotNull final List<WorkflowObserver> extraObserverList,
                                     @NotNull final RequestContext context,
                                     @NotNull final Connection connection) throws SQLException, RestException {
        // Unlike copyManagers, this takes the context as a parameter. The extra list must be
        // non-null because it is appended unconditionally.
        WorkflowObserverFinder workflowObserverFinder = new WorkflowObserverFinder(context, null);
        WorkflowObserver exampleWorkflowObserver = new WorkflowObserver();
        exampleWorkflowObserver.setWorkflowId(workflowId);
        List<WorkflowObserver> existingObserverList = new ArrayList<>(workflowObserverFinder.findByExample(exampleWorkflowObserver, connection));
        existingObserverList.addAll(extraObserverList);

        if (CollectionHelpers.isNotEmpty(existingObserverList)) {
            // Duplicates between stored and extra observers are removed using WorkflowObserver's
            // equals.
            List<WorkflowObserver> observerList = existingObserverList.stream().distinct().collect(Collectors.toList());

            PortfolioObserverWriter portfolioObserverWriter = new PortfolioObserverWriter(context, null);
            for (WorkflowObserver observer : observerList) {
                WorkflPfObserver portfolioObserver = new WorkflPfObserver();
                AbstractDao.copyProperties(observer, portfolioObserver);
                portfolioObserver.setPortfolioId(portfolioId);

                try {
                    portfolioObserverWriter.insert(portfolioObserver, connection);
                } catch (DatabaseException | ServiceException | SQLException e) {
                    throw new RestException("Error while copying observer information from workflow to portfolio: " , e);
                }
            }
        }
    }
}
