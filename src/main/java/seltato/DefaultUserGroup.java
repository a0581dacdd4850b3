package seltato;

public class DefaultUserGroup {
}
