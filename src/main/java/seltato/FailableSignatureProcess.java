package seltato;

public class FailableSignatureProcess {
}
