package seltato;

/**
 * Told when the PIN entry on the reader's pin pad starts and when it stops.
 */
public interface PinPadCallback extends CardStateListener
{
}
