package seltato;

public class PortfolioDocument {
}
