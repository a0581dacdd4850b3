package seltato;

public class SessionStates {
}
