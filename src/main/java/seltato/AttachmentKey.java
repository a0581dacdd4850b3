package seltato;

public class AttachmentKey {
}
