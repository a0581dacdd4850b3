package seltato;

/** Buffer data which will later be logged.
 */
public class LogBuffer {

    /**
     * Static, so one buffer is shared by the whole class, not one per instance.
     */
    private static StringBuilder buffer = new StringBuilder();


}
