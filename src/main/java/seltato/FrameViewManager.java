package seltato;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This is the manager for singular frames.
 */
public class FrameViewManager implements ViewManager {

    /**
     * The current container on which to operate.
     */
    public Container container;

    /**
     * The displayed frame
     */
    private JFrame frame;

    /**
     * The settings store
     */
    private SettingsStore settings;

    /**
     * The frame size (width/height).
     */
    private int frameWidth = 750, frameHeight = 450;

    /**
     * Current panel in the frame at the left.
     */
    private ContentPanel currentPanel;

    /**
     * The panels bounds (meaning x, y, width, height)
     */
    private int panelX = 0, panelY = 0, panelWidth = 200, panelHeight = 452;

    /**
     * Current secondary view shown in the center.
     */
    private Dialog secondaryView;

    /**
     * Bounds of the secondary view.
     */
    private int secondaryX = 200, secondaryY = 0, secondaryWidth = 550, secondaryHeight = 452;

    /**
     * The Context
     */
    private RequestContext context;

    private final Skin skin = new Skin();

    /**
     * Creates a new frame view manager on a given context with a store for settings.
     *
     * @param context The app context to use.
     * @param settings The settings store.
     * @param frame The frame to handle.
     */
    public FrameViewManager(RequestContext context, SettingsStore settings, JFrame frame) {
        super();
        this.context = context;
        this.settings = settings;
        this.frame = frame;
    }

    /**
     * Initializes the container so that other modules and views have the full power to work on them.
     */
    public void initPanel() {

        // Walk up from a fresh panel in the content pane to the enclosing frame
        container = new JPanel();
        frame.getContentPane().add(container);

        // A JFrame is a Frame, so the walk normally stops at the frame itself. A stray content
        // pane falls back to a new, unshown Frame.
        do {
            container = container.getParent();
        } while (container != null && !(container instanceof Frame));

        if (container == null) {
            container = new Frame();
        }

        // Uses the current size fields, so setFrameSize only takes effect if called before this.
        frame.setSize(frameWidth, frameHeight);
    }

    @Override
    public java.awt.Window getWindow() {
        // Null until initPanel has run.
        return (java.awt.Window) container;
    }

    public ServiceRegistry getContext() {
        return context.getServiceRegistry();
    }

    @Override
    public Dialog lookupView(String key) {
        return getContext().getViewRegistry().lookup(key);
    }

    /**
     * Sets the size of the frame.
     * 
     * @param w
     *            The width of the frame
     * @param h
     *            The height of the frame
     */
    public void setFrameSize(int w, int h) {
        frameWidth = w;
        frameHeight = h;
    }

    /**
     * Sets the bounds of the panel.
     * 
     * @param x
     *            The x-coordinate of the left corner of the panel, relative to the top-left corner of the frame.
     * @param y
     *            The y-coordinate
     * @param w
     *            The width of the panel
     * @param h
     *            The height of the panel
     */
    public void setPanelBounds(int x, int y, int w, int h) {
        panelX = x;
        panelY = y;
        panelWidth = w;
        panelHeight = h;
    }

    /**
     * Sets the panel on the left.
     * 
     * @param panel
     *            The panel to set
     */
    public void setPanel(ContentPanel panel) {

        // The old panel is hidden and removed before the new one is added, so the two never
        // overlap in the content pane.
        if (null != currentPanel) {
            currentPanel.setVisible(false);
            frame.getContentPane().remove(currentPanel);
        }

        currentPanel = panel;

        if (null != currentPanel) {
            
            // Defaults put the panel at x 0, 200 wide, and the secondary view at x 200, 550 wide.
            // Together they fill the 750-wide frame.
            currentPanel.setBounds(panelX, panelY, panelWidth, panelHeight);
            frame.getContentPane().add(currentPanel);

            if (currentPanel instanceof BasePanel) {
                ((BasePanel) currentPanel).setMainFrame(this);
            }
            // Activated before it becomes visible.
            currentPanel.activate();
            
            // Hiding first makes the next call a real change, so shown events fire even if the
            // panel was already visible.
            currentPanel.setVisible(false);
            currentPanel.setVisible(true);
            
            currentPanel.repaint();
            currentPanel.repaint();
            
            // Flushes pending drawing so the new panel appears without waiting for the next event
            // cycle.
            Toolkit.getDefaultToolkit().sync();
            
        }

    }

    @Override
    public ContentPanel getPanel() {
        return currentPanel;
    }

    /**
     * Set the bounds of the secondary view.
     * 
     * @param x
     *            The x-position relative to the top-left corner of the frame.
     * @param y
     *            The y-position
     * @param w
     *            The width of the view
     * @param h
     *            The height of the view
     */
    public void setSecondaryBounds(int x, int y, int w, int h) {
        secondaryX = x;
        secondaryY = y;
        secondaryWidth = w;
        secondaryHeight = h;
    }

    /**
     * Sets the secondary view.
     * 
     * @param secondary
     *            The view that appears in the center of the frame.
     */
    public void setSecondary(Dialog secondary) {

        // The old view is deactivated before it is hidden and removed.
        if (null != this.secondaryView) {
            this.secondaryView.deactivate();
            this.secondaryView.setVisible(false);
            frame.getContentPane().remove(this.secondaryView);
        }

        this.secondaryView = secondary;

        if (null != this.secondaryView) {

            this.secondaryView.setBounds(secondaryX, secondaryY, secondaryWidth, secondaryHeight);
            // JFrame.add forwards to the content pane, which matches the remove above.
            frame.add(this.secondaryView);

            this.secondaryView.activate();

            this.secondaryView.setVisible(false);
            this.secondaryView.setVisible(true);

            this.secondaryView.repaint();
            this.secondaryView.repaint();

            Toolkit.getDefaultToolkit().sync();

        }

    }

    @Override
    public Dialog getSecondary() {
        return secondaryView;
    }

    @Override
    public void showView(Dialog view) {
        // The secondary view is set first, so its panel is swapped and given its state afterwards.
        setSecondary(view);
        applyViewState(view);
    }

    /**
     * A null dialog, or a dialog without a panel, leaves the current panel untouched.
     */
    public void applyViewState(Dialog dialog) {

        ContentPanel pnl = null != dialog ? dialog.getPanel() : null;
        if (null != pnl) {
            setPanel(pnl);
        }

        if (null != dialog && null != pnl) {
            // Runs after setPanel, so the panel is already activated and shown when its state and
            // selection are restored.
            pnl.applyState(dialog.getPanelState());
            pnl.select(dialog.getPanelSelection(), dialog.getPanelFocus());
        }

    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public Skin getSkin() {
        return skin;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

}
