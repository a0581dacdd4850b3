/*
 * Runs as a background daemon thread that repeats three steps on each pass: it reloads the FIDO
 * settings from the "secpkidb" database, deletes credentials left unfinished past a timeout, and
 * downloads fresh FIDO metadata when an update is due. refreshSettings must run first in each
 * pass, because it sets the three fields that the later steps and the sleep read. Each step opens
 * its own connection with autocommit off, commits on success and rolls back through the
 * transaction handler on failure. Each step releases its connection in finally. A failed step is
 * logged and the loop goes on.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.FidoSettings;

/**
 * A Thread which updates the Meta Information of Fido Keys in a regular interval and deletes unfinished Credentials from the database which have not been
 * finished after a defined time.
 *
 */
public class FidoMetadataUpdater extends Thread {

  /**
   * Time for the thread to sleep after a run in milliseconds
   */
  private long sleepMillis;

  /**
   * Time til what unfinished fido keys should be deleted in milliseconds.
   */
  private long removeUnfinishedBeforeMillis;

  /**
   * True if the metadata should be updated.
   */
  private boolean metaDataUpdateNeeded;


  /**
   * Creates a new Thread named after "FIDOCredentials" and sets this thread as daemon thread.
   */
  public FidoMetadataUpdater() {
    // The name joins this thread's id with the id of the thread that constructs it.
    setName("FIDOCredentials" + ThreadIds.idOf(this) + ">" + ThreadIds.currentId());
    // As a daemon, the endless run loop does not keep the JVM alive.
    setDaemon(true);
  }


  /**
   * Logs the start of the thread and then invokes the super class.
   */
  @Override
  public synchronized void start() {
    super.start();
    Log.info("FIDO Thread started.");
  }

  /**
   * Get the current FidoSettings and set the thread sleep time and the fallback time variable.
   */
  private final void refreshSettings() {
    Connection conn = null;

    try {
      conn = RequestContext.getInstance().getDatabase("secpkidb").getConnection();
      conn.setAutoCommit(false);

      final OrgSettingsDao orgSettingsDao = new OrgSettingsDao(RequestContext.getInstance(), null);
      final FidoSettings fidoSettings = orgSettingsDao.loadSettings(RequestContext.getInstance().getOrgId(conn), conn);

      // Both settings are in seconds, and the long literal makes the product long. For example, a
      // thread sleep of 3600 gives 3600000 ms.
      sleepMillis = fidoSettings.getThreadSleep() * 1000L;
      removeUnfinishedBeforeMillis = fidoSettings.getRegTimeout() * 1000L;

      final Calendar yesterday = Calendar.getInstance();
      yesterday.add(Calendar.DAY_OF_MONTH, -1);

      // An update is due when neither date has ever been set, or when nextUpdate is already past
      // and the last update is more than a day old. If only one of the two dates is set, no update
      // runs. Example: nextUpdate yesterday and lastUpdate two days ago gives true. The same
      // nextUpdate with lastUpdate an hour ago gives false.
      if (((fidoSettings.getNextUpdate() == null) && (fidoSettings.getLastUpdate() == null)) || ((fidoSettings.getNextUpdate() != null) && fidoSettings.getNextUpdate().before(new Date()) &&
          (fidoSettings.getLastUpdate() != null) &&
          fidoSettings.getLastUpdate().before(yesterday.getTime()))) {
        metaDataUpdateNeeded = true;
        Log.debug("FIDO meta data update is needed because the nextUpdate is " + fidoSettings.getNextUpdate() + " and the lastUpdate was " + fidoSettings.getLastUpdate());
      } else {
        metaDataUpdateNeeded = false;
      }

      Log.debug("ThreadSleepMillis: " + sleepMillis + " removeUnfinishedCredsBeforeMillis: " + removeUnfinishedBeforeMillis + " metaDataUpdateNeeded: " + metaDataUpdateNeeded +
            " lastUpdate: " + fidoSettings.getLastUpdate() + " nextUpdate: " + fidoSettings.getNextUpdate());
      conn.commit();
    } catch (Exception e) {
      Log.error("Exception while getting FidoSettings in FIDO Thread: " + e.getMessage());
      Log.exception(e);

      // Fallbacks when the settings cannot be read: sleep 10 minutes, treat unfinished credentials
      // older than 60 seconds as stale, and skip the download on this pass.
      sleepMillis = 600000L;
      removeUnfinishedBeforeMillis = 60000L;
      metaDataUpdateNeeded = false;

      try {
        RequestContext.getInstance().getTransactionHandler().rollback(conn, e);
      } catch (SQLException e1) {
        Log.exception(e1);
        Log.error("Rollback of FIDO Thread failed due to: " + e1.getMessage());
      }
    } finally {
      RequestContext.getInstance().getDatabase("secpkidb").releaseConnection(conn);
    }
  }

  /**
   * Repeatedly updates the Meta Information of Fido Keys and deletes unfinished Credentials from the database.
   *
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    Log.debug("Starting run loop for FIDO thread");

    while (true) {
      // The next two steps depend on the fields this call has just set.
      refreshSettings();
      removeUnfinishedCredentials();
      downloadMetaData();

      // Now, sleep for the appointed time.
      try {
        // An interrupt is only logged and the loop continues, so interrupting does not end this
        // thread.
        Thread.sleep(sleepMillis);
      } catch (InterruptedException e) {
        Log.error("FIDO Thread interrupted while waiting: " + e.getMessage());
        Log.exception(e);
      }
    }
  }

  /**
   * Deletes unfinished credentials that are older than the configured time.
   */
  private final void removeUnfinishedCredentials() {
    Connection conn = null;

    try {
      conn = RequestContext.getInstance().getDatabase("secpkidb").getConnection();
      conn.setAutoCommit(false);

      // The cutoff is now minus the timeout. For example, with a timeout of 300 s at 12:10:00, the
      // cutoff passed to the store is 12:05:00.
      final Date oldestFid = new Date(System.currentTimeMillis() - removeUnfinishedBeforeMillis);
      final FidoCredentialStore credentialStore = new FidoCredentialStore(RequestContext.getInstance(), null);
      final List<FidoCredential> unfinishedCredentials = credentialStore.getUnfinishedCredentials(oldestFid, conn);

      if (!unfinishedCredentials.isEmpty()) {
        Log.debug("Deleting " + unfinishedCredentials.size() + " unfinished FidoCredentials from the DB that are older than " + oldestFid);

        for (final FidoCredential cred : unfinishedCredentials) {
          Log.debug("Deleting unfinished FidoCredential from the DB for SecSignIdId " + cred.getSecSignIdId() + " created on " + cred.getCreated());
          // Only the id is copied into a fresh credential object, so the delete receives just the
          // identifier of the row.
          final FidoCredential fidoCredKey = new FidoCredential();
          fidoCredKey.setId(cred.getId());
          credentialStore.deleteCredential(fidoCredKey, conn);
        }
      } else {
        Log.debug("No unfinished FidoCredentials to delete from the DB that are older than " + oldestFid);
      }

      // One commit covers every deletion, so a failure on any of them rolls back the whole batch.
      conn.commit();
    } catch (Exception e) {
      Log.error("Exception in FIDO Thread: " + e.getMessage());
      Log.exception(e);

      try {
        RequestContext.getInstance().getTransactionHandler().rollback(conn, e);
      } catch (SQLException e1) {
        Log.exception(e1);
        Log.error("Rollback of FIDO Thread failed due to: " + e1.getMessage());
      }
    } finally {
      RequestContext.getInstance().getDatabase("secpkidb").releaseConnection(conn);
    }
  }

  /**
   * Downloads the FIDO metadata if an update is needed and stores it in the settings.
   */
  private final void downloadMetaData() {
    // The settings are loaded again here on a new connection instead of reusing those read by
    // refreshSettings.
    if (metaDataUpdateNeeded) {
      Connection conn = null;

      try {
        conn = RequestContext.getInstance().getDatabase("secpkidb").getConnection();
        conn.setAutoCommit(false);
        final OrgSettingsDao orgSettingsDao = new OrgSettingsDao(RequestContext.getInstance(), null);
        final FidoSettings fidoSettings = orgSettingsDao.loadSettings(RequestContext.getInstance().getOrgId(conn), conn);
        final String fidoMetadataUrl = RequestContext.getInstance().getConfig().get("fido.metadata.url", "https://mds.fidoalliance.org");
        byte[] blob;
        boolean downloadSuccessful = false;

        Log.debug("Trying to download FIDO Meta Data");

        try {
          final RequestContext ctx = RequestContext.getInstance();

          blob = HttpClient.download(fidoMetadataUrl, ctx.getConfiguration().isUseJdkUrlConnection(),
                                     ctx.getProxyHost(), ctx.getProxyPort(), ctx.getProxyCredentials(), false).getContent();

          // Parsing and verification run before the null check on blob, so a download that cannot
          // be parsed throws and goes to the failure branch below.
          final JsonObject metaData = FidoMetadataTocParser.parseAndVerifyToc(blob, false);


          if (blob != null) {
            fidoSettings.setMetaDataToc(blob);
            fidoSettings.setLastUpdate(new Date());
            final Long nextUpdate = fidoSettings.getMdUpdateInterval();

            // An interval of 0 takes the date from the metadata's "nextUpdate" field, parsed as
            // yyyy-MM-dd. Any other value schedules that many days from now.
            if (nextUpdate.longValue() == 0L) {
              final String nextUpdateStr = metaData.getString("nextUpdate");
              final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

              fidoSettings.setNextUpdate(formatter.parse(nextUpdateStr));
            } else {
              fidoSettings.setNextUpdate(DateParser.daysFromNow(nextUpdate.intValue()));
            }

            orgSettingsDao.saveSettings(fidoSettings, conn);
            downloadSuccessful = true;
            Log.debug("Successfully downloaded FIDO Meta Data");
          }
        } catch (Exception e) {
          // Download, parse, verify and save errors all end here. nextUpdate is set one day ahead
          // while lastUpdate and the stored blob stay unchanged, so the check in refreshSettings
          // triggers a retry after that day.
          Log.exception(e);
          final Calendar calendar = Calendar.getInstance();

          calendar.add(Calendar.DAY_OF_MONTH, 1);
          // on failure, retry the download one day later
          Log.error("Can't download FIDO Meta Data. Setting nextUpdate to " + calendar.getTime() + ".");
          fidoSettings.setNextUpdate(calendar.getTime());
          orgSettingsDao.saveSettings(fidoSettings, conn);
        }

        // This commit stores either the new blob and dates or the postponed nextUpdate before the
        // reload runs.
        conn.commit();

        if (downloadSuccessful) {
          // The reload runs only after a successful download, and the second commit completes
          // whatever it changed on the same connection.
          FidoMetadata.reloadToc(conn);
        }

        conn.commit();
      } catch (Exception e) {
        Log.error("Exception while getting FidoSettings in FIDO Thread: " + e.getMessage());
        Log.exception(e);

        try {
          RequestContext.getInstance().getTransactionHandler().rollback(conn, e);
        } catch (SQLException e1) {
          Log.exception(e1);
          Log.error("Rollback of FIDO Thread failed due to: " + e1.getMessage());
        }
      } finally {
        RequestContext.getInstance().getDatabase("secpkidb").releaseConnection(conn);
      }
    }
  }

}
