package seltato;

/**
 * The kinds of portfolio status, by the codes the workflow history records: a portfolio ends
 * finished (3, 11), cancelled (4 cancelled, 19 rejected, 33 recalled) or with an error (5, 8, 9,
 * 25, 41).
 */
public final class PortfolioChecks {

    private PortfolioChecks() {
    }

    public static boolean isFinished(int status) {
        return status == 3 || status == 11;
    }

    public static boolean isCancelled(int status) {
        return status == 4 || status == 19 || status == 33;
    }

    public static boolean isError(int status) {
        return status == 5 || status == 8 || status == 9 || status == 25 || status == 41;
    }

    /** Whether the portfolio has ended with this status: finished, cancelled or failed. */
    public static boolean isEnded(int status) {
        return isFinished(status) || isCancelled(status) || isError(status);
    }

    /**
     * The ended status that a step status leads to: a cancelled step (10) cancels the portfolio,
     * a rejected one (15, 16) rejects it, a recalled one (43) recalls it; any other finishes it.
     */
    public static int toEndedStatus(int status) {
        switch (status) {
        case 10:
            return 4;
        case 15:
        case 16:
            return 19;
        case 43:
            return 33;
        default:
            return isEnded(status) ? status : 3;
        }
    }

    /**
     * Whether a history entry of this status records no document state: creating and starting the
     * portfolio (1, 2, 24) and cancelling or rejecting it (4, 15, 16, 19).
     */
    public static boolean isWithoutDocumentStatus(int status) {
        switch (status) {
        case 1:
        case 2:
        case 24:
        case 4:
        case 15:
        case 16:
        case 19:
            return true;
        default:
            return false;
        }
    }

    /** The kind and code of the status for log lines, for example "finished (3)". */
    public static String statusName(int status) {
        String kind = isFinished(status) ? "finished" : isCancelled(status) ? "cancelled" : isError(status) ? "error" : "in progress";
        return kind + " (" + status + ")";
    }

    public static String getStatusName(int status) {
        return statusName(status);
    }
}
