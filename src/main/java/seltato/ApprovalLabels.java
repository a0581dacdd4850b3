package seltato;

public class ApprovalLabels {
}
