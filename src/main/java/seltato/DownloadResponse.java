package seltato;

public class DownloadResponse {
}
