package seltato;

public class CertificateExtension {
}
