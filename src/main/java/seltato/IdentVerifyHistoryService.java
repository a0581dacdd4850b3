package seltato;

public class IdentVerifyHistoryService {
}
