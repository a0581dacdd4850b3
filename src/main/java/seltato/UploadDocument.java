package seltato;

public class UploadDocument {
}
