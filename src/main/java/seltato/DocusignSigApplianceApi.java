package seltato;

public class DocusignSigApplianceApi {
}
