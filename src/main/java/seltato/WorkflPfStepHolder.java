package seltato;

public class WorkflPfStepHolder {
}
