package seltato;

public class DefaultPresetEight {
}
