package seltato;

public class ValidationReportEntry {
}
