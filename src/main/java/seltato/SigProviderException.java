package seltato;

public class SigProviderException {
}
