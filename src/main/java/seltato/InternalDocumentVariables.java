package seltato;

public class InternalDocumentVariables {
}
