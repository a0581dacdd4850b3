package seltato;

public class DocumentSignRequest {
}
