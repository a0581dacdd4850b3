package seltato;

public class PdfDictionary {
}
