package seltato;

public class SessionCookie {
}
