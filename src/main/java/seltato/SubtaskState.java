/*
 * Holds the state of one named step of the external signer process as a mutable bean. The name is
 * fixed at construction. Every other field starts at its Java default (false, 0 or null), except
 * the document IDs, which start as an empty list. Each field has a plain getter and setter.
 * isValidName checks a name against a fixed list of twelve step names.
 */
package seltato;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One subtask (page) of the external signer process, such as Info, OtpAccess or Sign, with its
 * state. Its getters become the placeholders of the page that renders it.
 */
public class SubtaskState {

	/**
	 * The known step names. List.contains compares them exactly, so "info" or " Info" is not
	 * valid.
	 */
	private static final List<String> NAMES = Arrays.asList("Info", "AlternativeActions", "OtpAccess", "EidAccess", "Delegate",
			"Preview", "Ident", "Form", "Upload", "CheckDocument", "Sign", "Done");

	private final String name;
	private boolean done;
	private boolean required;
	private boolean checkOpen;
	/**
	 * Never null: it starts as the immutable empty list and setDocumentIds turns null into that
	 * list. Callers can iterate getDocumentIds without a null check.
	 */
	private List<Long> documentIds = Collections.emptyList();
	private boolean formEditorEnabled;
	/**
	 * Stays null until a form is set, unlike the boolean form flags, which default to false.
	 */
	private Long formId;
	private String formInstanceIds;
	private boolean formRequired;
	private String maskedPhoneNumber;
	private boolean otpProvided;
	private boolean otpRequired;
	/**
	 * Stays null until set, so a missing OTP type can be told apart from any numeric type.
	 */
	private Long otpType;
	private String signerName;
	private String email;
	private String salutation;
	private String firstName;
	private String lastName;
	private String signerFirstName;
	private String signerLastName;
	private String signerMessage;
	private String phoneNumber;
	/**
	 * Primitive int, so an unset country code reads as 0, not null.
	 */
	private int phoneCountryCode;
	private String doneMessage;

	/**
	 * The name is stored as given; the constructor does not call isValidName.
	 */
	public SubtaskState(String name) {
		this.name = name;
	}

	/**
	 * True for the name of a subtask of the external signer process.
	 */
	public static boolean isValidName(String name) {
		return NAMES.contains(name);
	}

	public String getName() {
		return this.name;
	}

	public boolean isDone() {
		return this.done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	/** A required subtask must be done before any later one is shown. */
	public boolean isRequired() {
		return this.required;
	}

	/**
	 * The setter name differs from isRequired, but both use the same field. Null and FALSE both
	 * give false, so an unset mandatory flag counts as not required.
	 */
	public void setMandatory(Boolean mandatory) {
		this.required = Boolean.TRUE.equals(mandatory);
	}

	public boolean isCheckOpen() {
		return this.checkOpen;
	}

	public void setCheckOpen(boolean checkOpen) {
		this.checkOpen = checkOpen;
	}

	public List<Long> getDocumentIds() {
		return this.documentIds;
	}

	public void setDocumentIds(List<Long> documentIds) {
		// A non-null list is stored as given, so later changes the caller makes to it show through
		// getDocumentIds.
		this.documentIds = documentIds == null ? Collections.emptyList() : documentIds;
	}

	public boolean isFormEditorEnabled() {
		return this.formEditorEnabled;
	}

	public void setFormEditorEnabled(boolean formEditorEnabled) {
		this.formEditorEnabled = formEditorEnabled;
	}

	public Long getFormId() {
		return this.formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public String getFormInstanceIds() {
		return this.formInstanceIds;
	}

	public void setFormInstanceIds(String formInstanceIds) {
		this.formInstanceIds = formInstanceIds;
	}

	public boolean isFormRequired() {
		return this.formRequired;
	}

	public void setFormRequired(boolean formRequired) {
		this.formRequired = formRequired;
	}

	public String getMaskedPhoneNumber() {
		return this.maskedPhoneNumber;
	}

	public void setMaskedPhoneNumber(String maskedPhoneNumber) {
		this.maskedPhoneNumber = maskedPhoneNumber;
	}

	public boolean isOtpProvided() {
		return this.otpProvided;
	}

	public void setOtpProvided(boolean otpProvided) {
		this.otpProvided = otpProvided;
	}

	public boolean isOtpRequired() {
		return this.otpRequired;
	}

	public void setOtpRequired(boolean otpRequired) {
		this.otpRequired = otpRequired;
	}

	public Long getOtpType() {
		return this.otpType;
	}

	public void setOtpType(Long otpType) {
		this.otpType = otpType;
	}

	public String getSignerName() {
		return this.signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSalutation() {
		return this.salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSignerFirstName() {
		return this.signerFirstName;
	}

	public void setSignerFirstName(String signerFirstName) {
		this.signerFirstName = signerFirstName;
	}

	public String getSignerLastName() {
		return this.signerLastName;
	}

	public void setSignerLastName(String signerLastName) {
		this.signerLastName = signerLastName;
	}

	public String getSignerMessage() {
		return this.signerMessage;
	}

	public void setSignerMessage(String signerMessage) {
		this.signerMessage = signerMessage;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getPhoneCountryCode() {
		return this.phoneCountryCode;
	}

	public void setPhoneCountryCode(int phoneCountryCode) {
		this.phoneCountryCode = phoneCountryCode;
	}

	public String getDoneMessage() {
		return this.doneMessage;
	}

	public void setDoneMessage(String doneMessage) {
		this.doneMessage = doneMessage;
	}
}
