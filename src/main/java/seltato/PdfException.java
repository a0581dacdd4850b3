package seltato;

public class PdfException {
}
