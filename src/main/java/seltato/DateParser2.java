package seltato;

public class DateParser2 {
}
