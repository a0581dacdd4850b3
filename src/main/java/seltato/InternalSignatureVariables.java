package seltato;

public class InternalSignatureVariables {
}
