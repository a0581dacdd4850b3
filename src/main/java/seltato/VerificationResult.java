package seltato;

public class VerificationResult {
}
