package seltato;

public class UploadDocChecks {
}
