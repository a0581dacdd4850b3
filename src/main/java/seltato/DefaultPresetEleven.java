package seltato;

public class DefaultPresetEleven {
}
