package seltato;

public class PortfolioMessageDao {
}
