package seltato;

public class XmlSerializer {
}
