package seltato;

public class UserRemSigProvEntry {
}
