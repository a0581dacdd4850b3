package seltato;

public class TintTransform {
}
