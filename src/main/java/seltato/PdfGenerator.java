package seltato;

public class PdfGenerator {
}
