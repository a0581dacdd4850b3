package seltato;

public class SealedDocuments {
}
