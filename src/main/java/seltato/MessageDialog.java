package seltato;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A modal message box: the text and an OK button that closes it.
 */
public class MessageDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private boolean confirmed;

	public MessageDialog(Window owner, String text)
	{
		this(owner, null, text, null, null, false);
	}

	/**
	 * A question with a title: OK (or okText) confirms; with withCancel a second button (or
	 * cancelText) closes it unconfirmed.
	 */
	public MessageDialog(Window owner, String title, String text, String okText, String cancelText, boolean withCancel)
	{
		super(owner, title, ModalityType.APPLICATION_MODAL);
		JTextArea textArea = new JTextArea(text);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setColumns(40);
		textArea.setOpaque(false);
		textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JButton ok = new JButton(okText == null ? "OK" : okText);
		ok.addActionListener(e -> {
			confirmed = true;
			dispose();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		if (withCancel)
		{
			JButton cancel = new JButton(cancelText == null ? "Abbrechen" : cancelText);
			cancel.addActionListener(e -> dispose());
			buttons.add(cancel);
		}
		getContentPane().add(textArea, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Whether the user closed the dialog with OK. */
	public boolean isConfirmed()
	{
		return confirmed;
	}
}
