package seltato;

public class AuthenticationService {
}
