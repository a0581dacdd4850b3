package seltato;

public class SignMeApiSession {
}
