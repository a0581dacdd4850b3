package seltato;

public class ServerContext {
}
