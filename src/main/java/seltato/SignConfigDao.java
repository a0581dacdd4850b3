package seltato;

public class SignConfigDao {
}
