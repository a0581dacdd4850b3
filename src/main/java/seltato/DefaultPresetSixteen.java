package seltato;

public class DefaultPresetSixteen {
}
