package seltato;

public class SignerMailRequest {
}
