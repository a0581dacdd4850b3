package seltato;

public class BaseSession {
}
