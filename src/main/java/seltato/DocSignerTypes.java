package seltato;

public class DocSignerTypes {
}
