package seltato;

public class DefaultPresetTen {
}
