package seltato;

public class ExternalProfile {
}
