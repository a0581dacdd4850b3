package seltato;

public class WorkflPfApprovalStepDao {
}
