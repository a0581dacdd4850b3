/*
 * Shows the choices of the person data type that the AdminDialogController has selected, one
 * description per line. On save it sends the edited lines back through that controller as new
 * PersonDataChoice objects.
 */
package seltato;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import welroren.user.bo.PersonDataChoice;

/**
 * The choices of the person data type selected in the person data view, one per line, saved as
 * they stand. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class PersonDataChoiceDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JLabel typeLabel = new JLabel();
	final JTextArea choicesArea = new JTextArea();
	final JButton saveButton = new JButton("Speichern");

	@Override
	public void initDialog()
	{
		super.initDialog();
		saveButton.addActionListener(e -> {
			// Each line is trimmed and blank lines are dropped, so "a\n\n b " saves two choices, a
			// and b. The new choices carry only a description.
			PersonDataChoice[] choices = Arrays.stream(choicesArea.getText().split("\n")).map(String::trim).filter(line -> !line.isEmpty())
					.map(line -> {
						PersonDataChoice choice = new PersonDataChoice();
						choice.setDescription(line);
						return choice;
					}).toArray(PersonDataChoice[]::new);
			((AdminDialogController) getController()).savePersonDataChoices(choices);
		});
		addContent(new JScrollPane(choicesArea), typeLabel, saveButton);
	}

	@Override
	public void activate()
	{
		AdminDialogController controller = (AdminDialogController) getController();
		String type = controller.getPersonDataTypeDescription();
		// With no type selected, the label says so and the save button is disabled.
		typeLabel.setText(type == null ? "Kein Datentyp gewählt" : type);
		saveButton.setEnabled(type != null);
		PersonDataChoice[] choices = type == null ? null : controller.getPersonDataChoices();
		StringBuilder text = new StringBuilder();
		// Null choices leave the text empty; each choice is followed by a newline.
		for (int i = 0; choices != null && i < choices.length; i++)
			text.append(choices[i].getDescription()).append('\n');
		choicesArea.setText(text.toString());
		super.activate();
	}
}
