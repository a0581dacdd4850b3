package seltato;

public class AbstractSingleResource {
}
