package seltato;

/**
 * The card in a reader as a card driver holds it.
 */
public interface CardHandle extends CardEndpoint
{
}
