package seltato;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This component implements a scheduling cell renderer.
 * if rendered, it is either
 * <ul>
 * <li> a graphical visualization of the internal {@link ArrayList} used for scheduling if the
 *      cell value is such a list or
 * <li> a simple string rendered with leading horizontal align in all other cases.
 * </ul> 
 * 
 */
class ScheduleCellRenderer extends JLabel implements TableCellRenderer
{
    public ScheduleCellRenderer() 
    {
        super();
        // Without opacity, the background colors set per cell would not be painted.
        setOpaque(true);
        setIconTextGap(0);
        setBorder(null);
        setFont(new Font("Dialog", Font.PLAIN, 12));
        setHorizontalTextPosition(LEFT);
    }

    /**
	 * @return the JLabel that has been configured for using in the table cell 
	 */
    @Override
    public Component getTableCellRendererComponent(
		JTable table, Object value, 
        boolean isSelected, boolean hasFocus, int row, int column)
    {
		boolean isLocked = false;
        // The same label instance renders every cell, so both branches reset the icon, text,
        // alignment and tooltip.
        if (isSelected)
            setBackground(table.getSelectionBackground());
        else
            setBackground(table.getBackground());

        if(value instanceof ArrayList) {
        	// Assumes the table model is a ScheduleTableModel. Any other model fails with a
        	// ClassCastException.
        	Boolean locked = ((ScheduleTableModel) table.getModel()).getRowData(row).getLocked();
 		    isLocked = Boolean.TRUE.equals(locked);
        	// The image is smaller than the cell, e.g. a 100 x 20 cell gives a 96 x 15 image.
        	int width = table.getColumnModel().getColumn(column).getWidth()-4;
        	int height = table.getRowHeight(row)-5;
        	setIcon(new ImageIcon(DistributionChart.createImage(width, height, (ArrayList) value, isLocked)));
        	setText(null);
        	setHorizontalAlignment(CENTER);
        	setToolTipText("Verteilung der geplanten Starts über die Woche");
        } else {
        	// A null value is shown as a single space, and the tooltip is the same space.
        	String text = (value != null) ? value.toString() : " "; 
        	setIcon(null);
	        setHorizontalAlignment(LEADING);
	        setText(text);
	        setToolTipText(text);
        }
        
        return this;
    }
}
