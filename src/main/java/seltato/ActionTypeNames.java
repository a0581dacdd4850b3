package seltato;

public class ActionTypeNames {
}
