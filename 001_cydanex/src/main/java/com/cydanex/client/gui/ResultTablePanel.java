/*
 * Builds a vertical panel for one class of results: a class header, a one-row table that acts as a
 * clickable column header, the result table driven by the given model, and a small spacer.
 * Clicking a cell in the header row passes that column to the shared comparator and repaints the
 * panel when the comparator reports a change. Pressing a result row acts on the competitor at that
 * row: a double-click toggles its tail mode and repaints the map and panel, and any other press
 * selects it for a popup. The font size given to the constructor sets the font and row height of
 * both tables.
 */
package com.cydanex.client.gui;

import com.cydanex.client.data.Competitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class ResultTablePanel extends JPanel
{
    private final String classTitle;
    private final MTMapCanvas mapCanvas;
    private MTResultPanelClassHeader classHeader;
    private AltRowColorTable resultTable;
    /**
     * Rows of the result table are turned into competitors by index through getCompetitorAt, both
     * for double-clicks and single presses.
     */
    private final ResultTableModel resultModel;
    /**
     * The constructor always overwrites this default with its own argument.
     */
    private int tableFontSize = 10;
    
    /**
     * Only the result table is hidden; the class header and the clickable header row stay in
     * place.
     */
    public void hideTable()
    {
        this.resultTable.setVisible(false);
    }
    
    public void showTable()
    {
        this.resultTable.setVisible(true);
    }
    
    public synchronized void addMouseListener(final MouseListener l)
    {      
        super.addMouseListener(l);
    }
    
    public ResultTablePanel(final String classTitle, final ResultTableModel resultModel, final MTMapCanvas mapCanvas, final Vector<IColumnData> columns, final TableRowComparator comparator, final int tableFontSize)
    {
        super();   
        
        this.tableFontSize = tableFontSize;
        this.resultModel = resultModel;
        this.classTitle = classTitle;
        // The single row holds the column objects themselves, and the same array is passed as the
        // column identifiers, so each cell and each column name is an IColumnData.
        final Object[][] data = new Object[1][columns.size()];
        
        for (int i = 0; i < columns.size(); i++)
        {
            data[0][i] = columns.elementAt(i);
        }
        
        final JTable table;
        (table=new JTable(data,data[0]) 
            {
                // Returning false stops a click from starting a cell edit, so clicks on this row
                // only drive sorting.
                public final boolean isCellEditable(final int rowIndex, final int mColIndex) 
                {
                    return false;
                }
            }
        ).setIntercellSpacing(new java.awt.Dimension(0, 0));
        
        for (int i=0;i<columns.size();i++)
        {
            final IColumnData theColumn = columns.elementAt(i);
            
            // The header's column model is this table's own column model, so the renderer set
            // below draws the cell in the single data row; each column gets its own renderer
            // instance sharing one comparator.
            theColumn.updateColumnModel(table.getTableHeader().getColumnModel().getColumn(i));
            
            final ResultTableHeaderCellRenderer headerRenderer = new ResultTableHeaderCellRenderer(comparator, this.tableFontSize);

            table.getTableHeader().getColumnModel().getColumn(i).setCellRenderer(headerRenderer);
        }
   
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        table.setFont(new java.awt.Font("Arial", 0, this.tableFontSize));
        // Row height is the font size plus 2 pixels, for example 10 gives 12-pixel rows.
        table.setRowHeight(this.tableFontSize + 2);
        table.setRowMargin(0);
        table.setOpaque(false);
        // A fully transparent background together with setOpaque(false) lets whatever is behind
        // the panel show through the table.
        table.setBackground(new Color(255, 255, 255,0));
        table.setForeground(new Color(158,11,155));
        
        this.setForeground(new Color(158,11,155));
        
        table.setAlignmentX(0.0F);
        table.addMouseListener(new MouseListener() 
        {
            final public void mouseClicked(final MouseEvent e) 
            {      
                final int col = table.getSelectedColumn();
                // A ctrl-click can clear the selection, which leaves no column to sort by.
                if(col < 0)
                {
                    return;
                }
                final IColumnData theColumn = columns.get(col);
                
                // Repaints only when toggleOrToFront returns true, so clicks that leave the order
                // unchanged cause no repaint.
                if(comparator.toggleOrToFront(theColumn))
                {
                    ResultTablePanel.this.repaint();
                }
            }

            public final void mousePressed(MouseEvent e){}

            public final void mouseReleased(MouseEvent e){}

            public final void mouseEntered(MouseEvent e){}

            public final void mouseExited(MouseEvent e){}
        });
         
        this.resultTable = new AltRowColorTable();
        
        this.resultTable.setBackground(new Color(0, 0, 0, 0));
        this.resultTable.setFont(new java.awt.Font("Arial", 0, this.tableFontSize));
        this.resultTable.setForeground(new Color(0,90,132));
        
        this.resultTable.setModel(new DefaultTableModel(
            new Object[][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String[] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        
        this.resultTable.setAlignmentX(0.0F);
        this.resultTable.setOpaque(false);
        this.resultTable.setRowHeight(this.tableFontSize + 2);
        this.resultTable.setRowMargin(0);
        this.resultTable.setShowHorizontalLines(false);
        this.resultTable.setShowVerticalLines(false);
        this.resultTable.addMouseListener(new MouseAdapter()
        {
            final public void mousePressed(MouseEvent evt)
            {
                // The selected row is read on press and passed straight to the model as its row
                // index; -1 means nothing is selected and both branches then do nothing.
                final int row = resultTable.getSelectedRow();
                
                if (evt.getClickCount() == 2)
                {
                    if (row != -1)
                    {
                        final Competitor theComp = resultModel.getCompetitorAt(row);
                        
                        theComp.changeTailMode();
                        
                        // The map canvas may be null, in which case only this panel is repainted.
                        if(mapCanvas != null)
                        {
                            mapCanvas.repaint();
                        }
                        
                        ResultTablePanel.this.repaint();
                    }
                }
                else
                {
                    // Every press whose click count is not 2, including the first press of a
                    // double-click and triple-clicks, takes this branch and calls selectForPopup
                    // with the fixed arguments 7500 and false.
                    if (row != -1)
                    {
                        final Competitor theComp = resultModel.getCompetitorAt(row);
                        
                        theComp.selectForPopup(7500, false);
                    }                    
                }
            
            }
        });
        
        this.resultTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        
        // The header receives a reference to this panel.
        this.classHeader = new MTResultPanelClassHeader(this.classTitle, this);

        // BoxLayout stacks children top to bottom in add order: class header, header row, result
        // table, spacer.
        add(this.classHeader);
        add(table);
        
        JLabel dummyLabel = null;        
        add(this.resultTable);
        
        (dummyLabel=new JLabel()).setMaximumSize(new Dimension(5, 5));
        dummyLabel.setMinimumSize(new Dimension(5, 5));
        dummyLabel.setPreferredSize(new Dimension(5, 5));
        add(dummyLabel);
        
        final JPanel thisComp = this;
        
        thisComp.setEnabled(false);
        thisComp.setFocusCycleRoot(true);
        thisComp.setOpaque(false);
        thisComp.setLayout(new BoxLayout(thisComp,BoxLayout.Y_AXIS));
        
        // Replaces the placeholder model set above with the real result model.
        this.resultTable.setModel(resultModel);
        
        // Must follow setModel, because JTable rebuilds its columns when the model changes and any
        // column settings made earlier would be dropped.
        this.resultModel.UpdateColumnModels(this.resultTable);
        
        // With auto-resize off, columns keep their own widths instead of being stretched to the
        // table width.
        this.resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        this.mapCanvas = mapCanvas;
    }

    public JTableHeader getTableHeader()
    {
        return this.resultTable.getTableHeader();
    }

    /**
     * @return the tableFontSize
     */
    public int getTableFontSize()
    {
        return tableFontSize;
    }
    
    /**
     * @param tableFontSize the tableFontSize to set
     */
    public void setTableFontSize(int tableFontSize)
    {
        // Only sizes from 6 to 29 are accepted; 5 or 30, for example, are ignored silently. Only
        // the stored value changes; the fonts and row heights set in the constructor are left as
        // they were.
        if(tableFontSize <= 5)
        {
            return;
        }
        
        if(tableFontSize >= 30)
        {
            return;
        }
        
        this.tableFontSize = tableFontSize;
    }
}
