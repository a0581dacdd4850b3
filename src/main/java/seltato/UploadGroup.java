package seltato;

public class UploadGroup {
}
