package seltato;

public class DefaultPresetFourteen {
}
