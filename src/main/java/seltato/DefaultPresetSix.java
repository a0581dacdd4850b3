package seltato;

public class DefaultPresetSix {
}
