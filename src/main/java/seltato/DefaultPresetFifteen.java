package seltato;

public class DefaultPresetFifteen {
}
