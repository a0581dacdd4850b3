package seltato;

public class SignatureTemplateBase {
}
