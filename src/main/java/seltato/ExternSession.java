package seltato;

public class ExternSession {
}
