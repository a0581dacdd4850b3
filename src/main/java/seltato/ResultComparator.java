package seltato;

public class ResultComparator {
}
