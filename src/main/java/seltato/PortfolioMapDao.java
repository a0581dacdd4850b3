package seltato;

public class PortfolioMapDao {
}
