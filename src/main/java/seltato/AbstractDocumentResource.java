package seltato;

public class AbstractDocumentResource {
}
