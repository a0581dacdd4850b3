package seltato;

public class DefaultPresetFive {
}
