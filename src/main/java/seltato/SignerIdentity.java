package seltato;

public class SignerIdentity {
}
