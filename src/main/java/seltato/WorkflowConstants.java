package seltato;

public class WorkflowConstants {
}
