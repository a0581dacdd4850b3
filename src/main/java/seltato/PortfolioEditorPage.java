package seltato;

public class PortfolioEditorPage {
}
