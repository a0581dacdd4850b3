package seltato;

/**
 * Common type of the small value holders that carry the step, signer or ID data of a workflow
 * portfolio step between the workflow code and the mailer (which tells them apart by their
 * class).
 */
public abstract class WorkflPfStepHolder {
}
