package seltato;

public class DefaultPresetTwelve {
}
