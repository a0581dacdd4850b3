/*
 * Builds a side menu by stacking one header button and three numbered entry buttons from top to
 * bottom, with each height taken from the skin's layout metrics. A running offset sets each
 * button's y position and becomes the total content height, and only the three entries are
 * registered, under indexes 0 to 2.
 */
package seltato;

/**
 * Panel with a vertical list of menu buttons. The first button is a
 * header, the other three are numbered menu entries.
 */
public class SideMenuPanel
        extends BasePanel {
        private ImageButton menuButton1;
        private ImageButton menuButton2;
        private ImageButton menuButton3;
        private ImageButton menuButton4;

        protected SideMenuPanel() {
                super(0, false, false);
        }

        @Override
        public void layoutComponents() {
                super.layoutComponents();
                setLayout(null);
                // Width is fixed at 206, while height follows the frame's panel height but never
                // drops below 450, so a 300-pixel frame still gets 450.
                setSize(206, Math.max(getMainFrame().getPanelHeight(), 450));
                LayoutMetrics metrics = getMainFrame().getSkin().getLayoutMetrics();
                ButtonFactory buttonFactory = getMainFrame().getSkin().getButtonFactory();
                // i is the running y offset and j is the current button's height; each button is
                // placed at i, then i grows by j.
                int i = 0;
                int j = metrics.getHeaderHeight();
                menuButton1 = buttonFactory.createButton("gfx/n_ver_1_off.gif", (String)null, (String)null, 0, getString(91000051), 166, j);
                menuButton1.setBounds(0, i, 166, j);
                container.add(menuButton1);
                i += j;
                j = metrics.getItem1Height();
                menuButton2 = buttonFactory.createButton("gfx/n_ver_2_off.gif", "gfx/n_ver_2_on.gif", (String)null, 1, "1." + getString(91000052), 166, j);
                menuButton2.setBounds(0, i, 166, j);
                container.add(menuButton2);
                i += j;
                j = metrics.getItem2Height();
                menuButton3 = buttonFactory.createButton("gfx/n_ver_3_off.gif", "gfx/n_ver_3_on.gif", (String)null, 1, "2." + getString(91000053), 166, j);
                menuButton3.setBounds(0, i, 166, j);
                container.add(menuButton3);
                i += j;
                j = metrics.getItem3Height();
                menuButton4 = buttonFactory.createButton("gfx/n_ver_4_off.gif", "gfx/n_ver_4_on.gif", (String)null, 2, "3." + getString(91000054), 166, j);
                menuButton4.setBounds(0, i, 166, j);
                container.add(menuButton4);
                i += j;
                int k = getMainFrame().getPanelHeight() - 196;
                // After four buttons, i is the sum of all their heights; for example, 40+30+30+30
                // gives 130.
                contentHeight = i;
                setContentBounds(10 + k, i, true);
                // The header button stays unregistered, and the entries take indexes in display
                // order.
                registerButton(0, menuButton2);
                registerButton(1, menuButton3);
                registerButton(2, menuButton4);
        }
}
