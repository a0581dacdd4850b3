package seltato;

public class DefaultPresetEighteen {
}
