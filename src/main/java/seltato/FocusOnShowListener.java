/*
 * Moves keyboard focus to a chosen component whenever its window opens or a listened-to component
 * is shown. It removes itself as the window's listener once the window closes.
 */
package seltato;

import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;

/**
 * The FocusOnShowListener sets the focus to a predetermined component when the window shows up the first time and when it comes to show when already being hidden.
 */
public class FocusOnShowListener extends WindowAdapter implements ComponentListener {
    
    private Window window;
    /**
     * Null until setFocusTarget is called; while it is null, open and show events do nothing.
     */
    private JComponent focusTarget;
    
    public FocusOnShowListener(Window window) {
        this.window = window;
    }
    
    public void setFocusTarget(JComponent target) {
        this.focusTarget = target;
    }

    @Override
    public void windowOpened(WindowEvent e) {
        focusIfNotFocused();
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
        focusIfNotFocused();
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
    
    private final void focusIfNotFocused() {
        if ( null != focusTarget && !focusTarget.hasFocus()) {
            focusTarget.requestFocus();
        }
    }

    @Override
    public void windowClosed(WindowEvent e) {
        unregister();
    }

    @Override
    public void windowClosing(WindowEvent e) {
        unregister();
    }

    private final void unregister() {
        // Both closing and closed call this, and the second removal finds nothing to remove. Only
        // the window listener is removed; any component listener registration stays.
        window.removeWindowListener( this );
    }
    
}
