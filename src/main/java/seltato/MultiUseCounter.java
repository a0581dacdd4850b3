package seltato;

/**
 * A card whose key may be used a limited number of times before the PIN is needed again.
 */
public interface MultiUseCounter
{
	int remainingUses();
}
