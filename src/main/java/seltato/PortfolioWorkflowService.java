package seltato;

public class PortfolioWorkflowService {
}
