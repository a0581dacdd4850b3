package seltato;

/**
 * What a licence report covers; the report always covers the whole server and the current
 * counting year, so there is nothing to choose yet.
 */
public class LicenceOptions {
}
