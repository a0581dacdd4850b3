package seltato;

public class Attachment {
}
