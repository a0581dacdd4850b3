package seltato;

public class RemoteSigConnector {
}
