package seltato;

public class PortfolioPropertyDao {
}
