package seltato;

/**
 * A service of the sign-me remote signature provider (identity verification and signing).
 */
public interface SignMeService {
}
