package seltato;

public class DefaultPresetSeventeen {
}
