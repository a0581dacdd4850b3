package seltato;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * The content panel of a view. Its named text fields and buttons make up its state, which the
 * view keeps while it is hidden; its registered buttons are the entries that can be selected.
 */
public class ContentPanel extends JPanel
{
	private boolean laidOut;
	private final List<AbstractButton> entries = new ArrayList<>();

	/**
	 * Lays out the components the first time the panel is shown.
	 */
	public void activate()
	{
		if (!laidOut)
		{
			laidOut = true;
			layoutComponents();
		}
		revalidate();
	}

	public void layoutComponents()
	{
	}

	protected void registerButton(int index, AbstractButton button)
	{
		while (entries.size() <= index)
		{
			entries.add(null);
		}
		entries.set(index, button);
	}

	/**
	 * The values of the named text fields (their text) and buttons (if selected).
	 */
	public Map<String, Object> getState()
	{
		Map<String, Object> state = new HashMap<>();
		collect(this, state);
		return state;
	}

	private static void collect(Container c, Map<String, Object> state)
	{
		for (Component child : c.getComponents())
		{
			if (child.getName() != null && child instanceof JTextComponent)
			{
				state.put(child.getName(), ((JTextComponent) child).getText());
			}
			else if (child.getName() != null && child instanceof AbstractButton)
			{
				state.put(child.getName(), ((AbstractButton) child).isSelected());
			}
			if (child instanceof Container)
			{
				collect((Container) child, state);
			}
		}
	}

	public void applyState(Map<String, Object> state)
	{
		if (state != null)
		{
			apply(this, state);
		}
	}

	private static void apply(Container c, Map<String, Object> state)
	{
		for (Component child : c.getComponents())
		{
			Object value = child.getName() == null ? null : state.get(child.getName());
			if (value instanceof String && child instanceof JTextComponent)
			{
				((JTextComponent) child).setText((String) value);
			}
			else if (value instanceof Boolean && child instanceof AbstractButton)
			{
				((AbstractButton) child).setSelected((Boolean) value);
			}
			if (child instanceof Container)
			{
				apply((Container) child, state);
			}
		}
	}

	/**
	 * Selects the registered entry with the given index (none if -1) and gives the focus to the
	 * component with the given name.
	 */
	public void select(int selection, String focus)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			if (entries.get(i) != null)
			{
				entries.get(i).setSelected(i == selection);
			}
		}
		if (focus != null)
		{
			Component target = find(this, focus);
			if (target != null)
			{
				target.requestFocusInWindow();
			}
		}
	}

	private static Component find(Container c, String name)
	{
		for (Component child : c.getComponents())
		{
			if (name.equals(child.getName()))
			{
				return child;
			}
			if (child instanceof Container)
			{
				Component found = find((Container) child, name);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
