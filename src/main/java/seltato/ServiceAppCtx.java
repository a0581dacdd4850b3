package seltato;

public class ServiceAppCtx {
}
