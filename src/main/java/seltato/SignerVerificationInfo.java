package seltato;

public class SignerVerificationInfo {
}
