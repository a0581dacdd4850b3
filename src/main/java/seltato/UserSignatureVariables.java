package seltato;

public class UserSignatureVariables {
}
