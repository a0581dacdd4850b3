package seltato;

public class FormService {
}
