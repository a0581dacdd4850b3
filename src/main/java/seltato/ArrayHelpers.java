package seltato;

public class ArrayHelpers {
}
