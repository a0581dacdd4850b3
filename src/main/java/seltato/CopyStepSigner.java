package seltato;

public class CopyStepSigner {
}
