package seltato;

public class UploadGroupChecks {
}
