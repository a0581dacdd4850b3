package seltato;

public class DefaultPresetNine {
}
