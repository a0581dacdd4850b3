package seltato;

public class PdfDocument {
}
