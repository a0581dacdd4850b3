package seltato;

public class FileNameUtil {
}
