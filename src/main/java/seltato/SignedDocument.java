package seltato;

public class SignedDocument {
}
