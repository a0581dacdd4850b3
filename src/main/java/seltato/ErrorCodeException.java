package seltato;

public class ErrorCodeException {
}
