/*
 * Runs a background thread that reads queued SecSign ID requests from the database in ascending ID
 * order, sends them as one batch to a fallback server through the SecPKI API, and uses the ID the
 * server asks for next as the lower bound of the following read. startForwarder reads the
 * interval, retention and credentials from the configuration and starts the thread. run then loops
 * forever, committing each pass in its own transaction and deleting old queue rows about every
 * thousand successful passes.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.ReqReplicateSecSignIDRequests;
import welroren.mobile.bo.SecSignReqQueueE;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;

/**
 * This thread forwards the SecSign ID requests queued in the database, in the order of their IDs, to the fallback servers.
 * 
 */
class SecSignIdRequestForwarder extends Thread {
    private RequestContext context;
    private int runIntervalMillis;
    private int retentionDays;
    /**
     * Read once from the configuration in the constructor and applied to every queue query.
     */
    private int queueFilter;
    private SecPKIApiIntern secPkiApi;
    /**
     * These credentials are sent with every batch; they are read only once at construction, so
     * later configuration changes do not reach a running thread.
     */
    private String appAuthUser;
    private String appAuthPassword;
    private String appAuthPin;

    /**
     * Start running the thread, if the configuration provided an interval in milliseconds.
     * 
     * @param context
     *            The context of the current request.
     * @return The process thread or <code>null</code> if it was not started.
     */
    public static SecSignIdRequestForwarder startForwarder(final RequestContext context) {
        ConfigProperties config = context.getConfig();
        final int runIntervalMillis = config.getRunIntervalMillis();
        // A negative interval disables forwarding; zero still starts the thread, which then loops
        // without pausing.
        if (runIntervalMillis < 0) {
            return null;
        }
        // Without the SecPKI API there is nowhere to send batches, so no thread is started and
        // null is returned.
        final SecPKIApiIntern api = context.getSecPkiApi();
        if (null == api) {
            // Cannot forward
            Log.warn("No SecPKI API available. Requests cannot be forwarded to fall back servers.");
            return null;
        }
        final int retentionDays = config.getRetentionDays();
        final SecSignIdRequestForwarder forwarder = new SecSignIdRequestForwarder(context, runIntervalMillis, retentionDays, api);
        forwarder.setName("SecSign-ID-req-forwarder" + ThreadIds.idOf(forwarder) + ">" + ThreadIds.currentId());
        forwarder.start();
        return forwarder;
    }

    /**
     * Private, so instances are only created and started through startForwarder.
     */
    private SecSignIdRequestForwarder(final RequestContext context, final int runIntervalMillis, int retentionDays, final SecPKIApiIntern api) {
        this.context = context;
        this.runIntervalMillis = runIntervalMillis;
        this.retentionDays = retentionDays;
        this.secPkiApi = api;
        ConfigProperties config = context.getConfig();
        this.appAuthUser = config.getAppAuthUser();
        this.appAuthPassword = config.getAppAuthPassword();
        this.appAuthPin = config.getAppAuthPin();
        this.queueFilter = config.getQueueFilter();
    }

    /**
     * Keep sending batches of SecSign ID requests to the fallback server.
     */
    @Override
    public void run() {
        Log.debug("Thread to forward SecSign ID requests to the fallback servers started. Run interval is " + runIntervalMillis + " milli seconds.");
        boolean shouldSleep = true;
        // Lower bound of the next query; while null the query starts at ID 1.
        Long maxId = null;
        int loops = 0;
        while (true) {
            // Reset on each pass so that only a pass in which the server advanced the next ID
            // skips the pause.
            shouldSleep = true;
            Connection conn = null;
            try {
                conn = context.getDatabase().getConnection();
                // With auto-commit off, the read, the optional delete and the commit form one
                // transaction that the catch block can roll back.
                conn.setAutoCommit(false);
                final SecSignReqQueueDao queue = new SecSignReqQueueDao(context, null);
                final SecSignReqQueueE filter = new SecSignReqQueueE();
                // The bound is inclusive because maxId holds the ID the server asked for next, not
                // the last ID sent.
                filter.addCondition("SecSignReqQueueEID", Entity.GREATER_EQUAL, (maxId == null) ? Long.valueOf(1) : maxId);
                filter.setQueueFilter(queueFilter);
                filter.setOrderBy("SecSignReqQueueEID ASC");
                final List<SecSignReqQueueE> found = queue.findByFilter(filter, conn);
                if (!found.isEmpty()) {
                    final SecSignReqQueueE[] reqs = found.toArray(new SecSignReqQueueE[0]);
                    Log.info("Retrieved " + reqs.length + " requests from the database to send to the fallback server.");
                    final Long nextId = forwardBatch(reqs, maxId);
                    // For example, with a bound of 10 and a server reply of 15 the next pass runs
                    // at once; a reply of 10 again, or of null, keeps the pause.
                    if ((nextId != null) && ((maxId == null) || (nextId.intValue() > maxId.intValue()))) {
                        // There seem to be more messages coming quickly
                        shouldSleep = false;
                    }
                    // A null reply resets the bound, so the next pass reads from ID 1 again.
                    maxId = nextId;
                }
                // The counter is only incremented after a successful commit, so failed passes do
                // not bring the cleanup closer.
                if (loops > 1000) {
                    loops = 0;
                    // Time to delete old requests from the DB
                    final Date mustBeYoungerThan = DateParser.daysAgo(-retentionDays);
                    Log.debug("Removing all queued SecSign ID requests older than " + mustBeYoungerThan + " from the database.");
                    final SecSignReqQueueE oldFilter = new SecSignReqQueueE();
                    oldFilter.addCondition("datecreated", Entity.LESS_EQUAL, mustBeYoungerThan);
                    final long removed = queue.delete(oldFilter, conn);
                    Log.info("Removed " + removed + " queued SecSign ID requests from the database.");
                }
                // Commits the pass; an exception before this point skips the commit and leaves the
                // counter and the bound unchanged.
                conn.commit();
                loops++;
            }
            catch (final Exception e) {
                Log.error(e);
                String msg = "Could not forward a request to the fall back SecSign ID servers: " + e.getMessage() + ".";
                Log.error(msg);
                context.notifyAdmin("Forwarding SecSign ID request to the fallback servers failed", msg, false);
                try {
                    Log.error(e);
                    Log.error("Rollback the DB connection of the failed forwarded request.");
                    context.getDatabase().rollback(conn, e);
                }
                catch (final SQLException excp) {
                    Log.error(excp);
                    Log.error("Rollback of the DB connection of the failed forwarded request failed due to: " + excp.getMessage());
                }
            }
            finally {
                // Runs on every path, including when obtaining the connection failed and conn is
                // still null.
                context.getDatabase().releaseConnection(conn);
            }
            if (shouldSleep) {
                try {
                    Thread.sleep(runIntervalMillis);
                }
                catch (final InterruptedException e) {
                    Log.info("Sleep of SecSign ID request forwarder thread interrupted due to: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Forward the batch of requests to the other SecSign ID server.
     * 
     * @param reqs
     *            The requests to send.
     * @param maxIdOfFirst
     *            The ID the fallback server requested to start with, or <code>null</code>.
     * @return The ID of the next request the server needs.
     * @throws ServiceException
     *             No requests were given.
     * @throws SecPKIApiException
     *             Could not send the requests to the server.
     */
    private final Long forwardBatch(final SecSignReqQueueE[] reqs, final Long maxIdOfFirst) throws ServiceException, SecPKIApiException {
        // run only calls this with a non-empty list, so this guards direct misuse.
        if (null == reqs || reqs.length < 1) {
            throw new ServiceException("Forward to fallback server called without requests.");
        }
        // The highest ID in the batch, used below to check whether the server asks for the ID
        // right after it.
        int lastId = -1;
        for (SecSignReqQueueE req : reqs) {
            final int id = req.getId().intValue();
            lastId = Math.max(lastId, id);
            Log.trace("Forwarding the queued SecSign ID request with ID " + id + " of type " + req.getType() + " to the fall back server.");
        }
        final ReqReplicateSecSignIDRequests apiReq = new ReqReplicateSecSignIDRequests();
        apiReq.setRequests(reqs);
        apiReq.setApplicationPINAuthentication(appAuthUser, appAuthPassword, appAuthPin);
        // The start ID is only sent once the server has named one in an earlier reply.
        if (null != maxIdOfFirst) {
            apiReq.setStartId(maxIdOfFirst);
            Log.info("The fallback server had requested the requests starting with ID " + maxIdOfFirst);
        }
        final ReplicateSecSignIdResponse resp = secPkiApi.replicateSecSignIDRequests(apiReq, false);
        final Long nextId = resp.getNextId();
        // A non-zero status is logged and reported to the admin but does not throw; the returned
        // next ID still drives the following read.
        if (resp.getStatusCode() == 0) {
            Log.trace("The batch of requests was executed successfully at the fall back server.");
        } else {
            final String msg = "A request failed at the fall back server with status " + resp.getStatusCode() + ": " + resp.getStatusMsg();
            Log.error(msg);
            context.notifyAdmin("Forwarded SecSign ID request failed at the fallback server", msg, false);
        }
        if (null == nextId) {
            Log.warn("The fallback server did not return the ID of the SecSign ID request it needs next. Will send the same request again after a short break.");
        } else if (nextId.intValue() != lastId + 1) {
            Log.warn("The fallback server requests the SecSign ID request with ID " + nextId + ". The last request in the batch just sent had the ID " + lastId
                    + ".");
        } else {
            Log.info("ID of the next SecSign ID request requested by the fallback server: " + nextId + ".");
        }
        return nextId;
    }
}
