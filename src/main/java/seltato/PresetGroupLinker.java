package seltato;

public class PresetGroupLinker {
}
