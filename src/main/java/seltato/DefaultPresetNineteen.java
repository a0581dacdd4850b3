package seltato;

public class DefaultPresetNineteen {
}
