package seltato;

public class LocationLookup {
}
