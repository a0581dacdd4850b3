package seltato;

public class SessionState {
}
