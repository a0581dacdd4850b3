package seltato;

public class SwisscomRegistration {
}
