package seltato;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog.ModalityType;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A page of a dialog. The pages of one dialog lie in its {@link Host}, share its data object and
 * go to each other by name; a page is built by initComponents the first time it is shown and
 * started by onActivate each time.
 */
public abstract class DialogPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	protected Font headerFont = new Font("Dialog", Font.BOLD, 13);
	protected Font bodyFont = new Font("Dialog", Font.PLAIN, 12);
	protected Color textColor = Color.BLACK;
	protected Color errorColor = Color.RED;

	private Host host;

	/**
	 * The dialog that holds the pages: the context, the window it opens over, the data object
	 * and, where there is a display, the window that shows the current page.
	 */
	public static class Host
	{
		private final SignerAppContext appContext;
		private final Window parent;
		private final Object dataObject;
		private final Map<String, DialogPanel> pages = new LinkedHashMap<>();
		private final Set<DialogPanel> built = new HashSet<>();
		private DialogPanel current;
		private JDialog root;
		private ClientContext clientContext;

		public Host(SignerAppContext appContext, Window parent, Object dataObject)
		{
			this.appContext = appContext;
			this.parent = parent;
			this.dataObject = dataObject;
		}

		public void addPage(String id, DialogPanel page)
		{
			pages.put(id, page);
			page.host = this;
		}

		public SignerAppContext getAppContext()
		{
			return appContext;
		}

		/** The signer's session that the pages of a signing wizard work in. */
		public void setClientContext(ClientContext clientContext)
		{
			this.clientContext = clientContext;
			clientContext.setDialogHost(this);
		}

		public ClientContext getClientContext()
		{
			return clientContext;
		}

		public DialogPanel getCurrentPage()
		{
			return current;
		}

		/** Shows the page of the id, in the dialog's window where there is a display. */
		public void show(String id)
		{
			DialogPanel page = pages.get(id);
			if (page == null)
				throw new IllegalArgumentException("The dialog has no page '" + id + "'.");
			if (built.add(page))
				page.initComponents();
			current = page;
			if (!GraphicsEnvironment.isHeadless())
			{
				if (root == null)
				{
					root = new JDialog(parent, ModalityType.MODELESS);
					root.setSize(565, 460);
					root.setLocationRelativeTo(parent);
				}
				root.setContentPane(page);
				root.validate();
				root.repaint();
				root.setVisible(true);
			}
			page.onActivate();
		}

		/** Shows the page that was added steps after (or, negative, before) the given page. */
		public void showNeighbour(DialogPanel page, int steps)
		{
			List<String> ids = new ArrayList<>(pages.keySet());
			int index = new ArrayList<>(pages.values()).indexOf(page) + steps;
			if (index >= 0 && index < ids.size())
				show(ids.get(index));
		}
	}

	public void initComponents()
	{
		setOpaque(true);
		setBackground(Color.WHITE);
	}

	public abstract void onActivate();

	/** Closes the dialog. */
	public void dispose()
	{
		dismiss(getDialogRoot());
	}

	/** Closes the window that the component lies in, or is. */
	protected void dismiss(Component component)
	{
		Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
		if (window != null)
			window.dispose();
	}

	public Host getContextHolder()
	{
		return host;
	}

	public Object getDataObject()
	{
		return host.dataObject;
	}

	/** The window of the dialog; where there is no display, the page itself. */
	protected Component getDialogRoot()
	{
		return host.root != null ? host.root : this;
	}

	protected Window getParentWindow()
	{
		return host.parent;
	}

	protected void navigateTo(String id)
	{
		host.show(id);
	}

	protected String message(int id)
	{
		return Messages.message(id);
	}
}
