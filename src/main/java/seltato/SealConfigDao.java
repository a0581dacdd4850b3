package seltato;

public class SealConfigDao {
}
