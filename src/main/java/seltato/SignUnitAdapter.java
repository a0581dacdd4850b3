package seltato;

public class SignUnitAdapter {
}
