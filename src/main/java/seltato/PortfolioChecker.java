package seltato;

public class PortfolioChecker {
}
