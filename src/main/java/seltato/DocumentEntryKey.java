package seltato;

public class DocumentEntryKey {
}
