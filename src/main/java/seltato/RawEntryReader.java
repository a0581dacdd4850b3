package seltato;

public class RawEntryReader {
}
