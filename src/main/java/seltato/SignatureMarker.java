package seltato;

public class SignatureMarker {
}
