package seltato;

public class BusinessObject {
}
