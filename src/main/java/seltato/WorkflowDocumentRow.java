package seltato;

public class WorkflowDocumentRow {
}
