/*
 * Holds a process id together with the fail and cancel callback values for that process; all three
 * are fixed at construction. forServerUrl uses the process id for all three values, while
 * fromConfig looks the fail and cancel values up for the id under the keys "FailSigProcess" and
 * "CancelSigProcess".
 */
package seltato;

/**
 * Contains the values/parameters of the callbacks of a process.
 */
public class ProcessCallbacks {

    /**
     * With the id "p1", getProcessId, getFailUrl and getCancelUrl all return "p1".
     */
    public static ProcessCallbacks forServerUrl(final String processId) {
        return new ProcessCallbacks(processId);
    }

    public static ProcessCallbacks fromConfig(final String processId) {
        return new ProcessCallbacks(processId,
                ConfigLookup.lookup(processId, "FailSigProcess"),
                ConfigLookup.lookup(processId, "CancelSigProcess"));
    }

    private ProcessCallbacks(final String processId) {
        this(processId, processId, processId);
    }

    /**
     * Takes the fail value before the cancel value, so swapped arguments at a call site silently
     * swap the two callbacks.
     */
    public ProcessCallbacks(final String processId,
            final String failCallbackProcess, final String cancelCallbackProcess) {
        this.processId = processId;
        this.cancelUrl = cancelCallbackProcess;
        this.failUrl = failCallbackProcess;
    }

    private final String processId;
    private final String cancelUrl;
    private final String failUrl;


    /**
     * @return the processId
     */
    public String getProcessId() {
        return this.processId;
    }

    /**
     * @return the cancelUrl
     */
    public String getCancelUrl() {
        return this.cancelUrl;
    }

    /**
     * @return the failUrl
     */
    public String getFailUrl() {
        return this.failUrl;
    }

}
