package seltato;

public class SignMeIdentProcess {
}
