/*
 * Adds no members, so it behaves exactly like the Swing JOptionPane it extends.
 */
package seltato;

import javax.swing.JOptionPane;

public class OptionDialog extends JOptionPane{

}
