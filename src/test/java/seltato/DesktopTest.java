package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import javax.swing.AbstractButton;
import org.junit.jupiter.api.Test;

class DesktopTest
{
	@Test
	void sideMenuStacksEntriesAndSelectsOne()
	{
		SideMenuPanel panel = new SideMenuPanel();
		panel.setMainFrame(new FrameViewManager(null, null, null));
		panel.activate();
		Component[] buttons = panel.container.getComponents();
		assertEquals(4, buttons.length);
		assertArrayEquals(new int[] {0, 40, 70, 100}, new int[] {buttons[0].getY(), buttons[1].getY(), buttons[2].getY(), buttons[3].getY()});
		assertEquals(130, panel.contentHeight);
		assertEquals(266, panel.container.getY());
		assertEquals(452, panel.getHeight());
		assertTrue(((AbstractButton) buttons[1]).isSelected());
		panel.select(2, null);
		assertFalse(((AbstractButton) buttons[1]).isSelected());
		assertTrue(((AbstractButton) buttons[3]).isSelected());
		assertFalse(((AbstractButton) buttons[0]).isSelected());
	}
}
