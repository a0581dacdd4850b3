package seltato;

public class SignatureProcess {
}
