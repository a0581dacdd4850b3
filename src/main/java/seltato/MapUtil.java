package seltato;

public class MapUtil {
}
