package seltato;

public class ExternalEmailSignatureVariables {
}
