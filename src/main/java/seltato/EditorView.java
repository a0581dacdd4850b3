package seltato;

public class EditorView {
}
