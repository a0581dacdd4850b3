package seltato;

public class CustomEmailPatternDao {
}
