package seltato;

/**
 * Empty placeholder class.
 */
public class RevocationDaemonPlaceholder {
}
