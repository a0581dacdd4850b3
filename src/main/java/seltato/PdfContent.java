package seltato;

public class PdfContent {
}
