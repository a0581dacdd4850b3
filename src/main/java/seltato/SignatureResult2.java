package seltato;

public class SignatureResult2 {
}
