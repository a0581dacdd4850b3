package seltato;

public class StorageRegistry {
}
