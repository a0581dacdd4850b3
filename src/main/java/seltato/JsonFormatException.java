package seltato;

public class JsonFormatException {
}
