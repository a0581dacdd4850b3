package seltato;

public class FormRendering {
}
