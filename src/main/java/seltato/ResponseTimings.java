/*
 * Getters for timing, request, retry and cache figures; all are boxed types, so any may return
 * null.
 */
package seltato;

public interface ResponseTimings
{

    Long getStartTime();

    Long getEndTime();

    Integer getRequestCount();

    Integer getErrorCount();

    Long getDurationMillis();

    Integer getRetryCount();

    Integer getCacheHits();

    Integer getCacheMisses();

}
