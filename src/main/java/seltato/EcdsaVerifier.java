package seltato;

public class EcdsaVerifier {
}
