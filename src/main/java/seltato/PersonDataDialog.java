/*
 * Edits the org's person data types as a local list mirrored in a JList. Adding or removing
 * changes the list, sends the whole list to the AdminDialogController and reads it back, so the
 * view shows what the controller returns. Types the controller reports as used get an " (in
 * Gebrauch)" suffix. The org's person data fields are read on activation, shown only as a count,
 * and sent back unchanged.
 */
package seltato;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataType;

/**
 * The person data types that the org collects (those in use marked), added and removed by their
 * description, the org's person data fields, and the way to a type's choices. A view of the admin
 * dialogs ({@link AdminDialogController}).
 */
public class PersonDataDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JList<String> typeList = new JList<>();
	final JTextField descriptionField = new JTextField();
	final JLabel fieldsLabel = new JLabel();
	/**
	 * Kept in the same order as the JList rows, so a selected row index is also an index into this
	 * list.
	 */
	private List<PersonDataType> types = new ArrayList<>();
	private OrgPersonData[] fields;

	@Override
	public void initDialog()
	{
		super.initDialog();
		add(new JScrollPane(typeList), BorderLayout.CENTER);
		JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
		form.add(descriptionField);
		form.add(button("Hinzufügen", () -> {
			// Blank text adds nothing and saves nothing.
			if (descriptionField.getText().isBlank())
				return;
			PersonDataType type = new PersonDataType();
			type.setDescription(descriptionField.getText().trim());
			types.add(type);
			save();
		}));
		form.add(button("Entfernen", () -> {
			// Without a selection nothing is removed, but the list is still saved and read again.
			if (typeList.getSelectedIndex() >= 0)
				types.remove(typeList.getSelectedIndex());
			save();
		}));
		form.add(button("Auswahlwerte", () -> {
			// The choices view opens only if the controller accepts the selected type's
			// description.
			if (typeList.getSelectedIndex() >= 0
					&& ((AdminDialogController) getController()).selectPersonDataType(types.get(typeList.getSelectedIndex()).getDescription()))
				show("PersonDataChoice");
		}));
		form.add(fieldsLabel);
		// Sends the fields read in activate back unchanged, since this dialog doesn't edit them.
		form.add(button("Felder speichern", () -> ((AdminDialogController) getController()).adaptOrgPersonDataFields(fields)));
		add(form, BorderLayout.EAST);
	}

	private static JButton button(String text, Runnable action)
	{
		JButton button = new JButton(text);
		button.addActionListener(e -> action.run());
		return button;
	}

	private void save()
	{
		((AdminDialogController) getController()).adaptPersonDataTypes(types.toArray(new PersonDataType[0]));
		readTypes();
	}

	private void readTypes()
	{
		AdminDialogController controller = (AdminDialogController) getController();
		PersonDataType[] read = controller.getPersonDataTypes();
		// The list is replaced by a fresh copy of what the controller returns, or by an empty list
		// for null.
		types = read == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(read));
		Integer[] used = controller.getUsedPersonDataTypeIds();
		List<Integer> usedIds = used == null ? List.of() : Arrays.asList(used);
		// Types without an ID are never marked. For example, a type with ID 5 and used IDs [5]
		// shows as "description (in Gebrauch)".
		typeList.setListData(types.stream()
				.map(type -> type.getDescription() + (type.getId() != null && usedIds.contains(type.getId().intValue()) ? " (in Gebrauch)" : ""))
				.toArray(String[]::new));
	}

	@Override
	public void activate()
	{
		readTypes();
		fields = ((AdminDialogController) getController()).getOrgPersonDataFields();
		fieldsLabel.setText(fields == null ? "Felder nicht verfügbar" : fields.length + " Felder");
		super.activate();
	}
}
