package seltato;

public class DefaultPresetOne {
}
