package seltato;

public class ItemProcessingResult {
}
