package seltato;

/** The mail variables of a signer who is a user of the org, named by the SecSign ID. */
public class UserSignatureVariables extends SignatureMailVariables {
}
