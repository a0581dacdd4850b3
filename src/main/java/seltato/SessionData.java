package seltato;

public class SessionData {
}
