package seltato;

public class DefaultPresetTwo {
}
