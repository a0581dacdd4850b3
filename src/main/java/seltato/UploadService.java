package seltato;

public class UploadService {
}
