package seltato;

public class SignatureMailVariables {
}
