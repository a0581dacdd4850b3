package seltato;

public class SecPkiService {
}
