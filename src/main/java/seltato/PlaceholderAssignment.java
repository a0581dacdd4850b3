package seltato;

/**
 * The signer that a workflow start request assigns to a placeholder of a portfolio step: a user
 * by SecSign ID, or an external signer by name and e-mail address (the card).
 */
public class PlaceholderAssignment {

	private String placeholderName;
	private String name;
	private String signerType;
	private String title;
	private String firstName;
	private String lastName;
	private String card;
	private String userName;

	public String getPlaceholderName() { return placeholderName; }
	public void setPlaceholderName(String placeholderName) { this.placeholderName = placeholderName; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSignerType() { return signerType; }
	public void setSignerType(String signerType) { this.signerType = signerType; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getCard() { return card; }
	public void setCard(String card) { this.card = card; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
}
