package seltato;

public class PortfolioChecks {
}
