package seltato;

public class ArchiveDocService {
}
