package seltato;

public class Sha512Hash {
}
