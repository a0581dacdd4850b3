package seltato;

public class SubtaskState {
}
