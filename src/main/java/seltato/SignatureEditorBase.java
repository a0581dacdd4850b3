package seltato;

public class SignatureEditorBase {
}
