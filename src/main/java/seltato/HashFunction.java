package seltato;

public class HashFunction {
}
