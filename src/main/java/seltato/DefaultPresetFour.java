package seltato;

public class DefaultPresetFour {
}
