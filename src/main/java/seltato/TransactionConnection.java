package seltato;

public class TransactionConnection {
}
