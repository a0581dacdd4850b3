package seltato;

public class PlaceholderAssignment {
}
