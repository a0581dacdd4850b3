package seltato;

public class BasicStepSigner {
}
