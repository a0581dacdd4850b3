package seltato;

public class DefaultPresetThirteen {
}
