/*
 * Builds a small overlay control for a map canvas: a "Zoom" label, then a row with plus and minus
 * buttons and a course-up toggle, and in some setups a map rotator panel below. Plus divides the
 * canvas's meters per pixel by 1.2 and minus multiplies it by 1.2. The toggle turns canvas
 * auto-rotation on (also forcing it) or off. The constructors share buildLayout and then differ in
 * what they hide, add or resize; paintComponent fills the panel with its translucent background
 * colour.
 */
package com.cydanex.client.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class ZoomPanel extends JPanel
{
    /**
     * Shared by every button listener; all zoom and rotation changes go to this canvas.
     */
    private MTMapCanvas mapCanvas;
    /**
     * Stays null in the compact branch of the two-argument constructor, where no rotator is built.
     */
    private mapRotatorPanel mapRotator;
    
    private JToggleButton courseUpButton;
    private JLabel spacerLabel1;
    private JLabel zoomLabel;
    private JPanel zoomButtonPanel;
    private JButton zoomInButton;
    private JLabel spacerLabel2;
    private JButton zoomOutButton;
    
    
    public ZoomPanel(MTMapCanvas mapCanvas)
    {
        // Built from the constructor argument and added after buildLayout, so it sits below the
        // button row.
        this.mapRotator = new mapRotatorPanel(mapCanvas,this);
        this.mapCanvas = mapCanvas;
        
        this.buildLayout();
        
        this.add(this.mapRotator);
    }
    
    public ZoomPanel(MTMapCanvas mapCanvas,boolean isSimpleSlider)
    {
        // Same as the one-argument constructor, except that the course-up toggle and the zoom
        // label are hidden.
        if(isSimpleSlider)
        {
            this.mapRotator = new mapRotatorPanel(mapCanvas,this);
            
            this.mapCanvas = mapCanvas;
            
            this.buildLayout();
            
            this.courseUpButton.setVisible(false);
            
            this.add(this.mapRotator);
            
            this.zoomLabel.setVisible(false);
        }
        else
        {
            // Compact form with no rotator; the fixed 50x40 size has to be set after buildLayout,
            // which first sets 85x100.
            this.mapCanvas = mapCanvas;
            
            this.buildLayout();
            
            zoomLabel.setForeground(new Color(0, 90, 132));
            
            this.setAlignmentX(0.5F);
            
            zoomLabel.setAlignmentX(0.5F);
            
            this.courseUpButton.setVisible(false);
            
            this.setMinimumSize(new Dimension(50, 40));
            this.setMaximumSize(new Dimension(50, 40));
            this.setPreferredSize(new Dimension(50, 40));
        }
    }

    /**
     * setSelected does not fire an action event, so the canvas is updated directly here; unlike a
     * user click, this path does not call setAutoRotateMapForce.
     */
    public void setAutoRotate(boolean autoRotate)
    {
        this.courseUpButton.setSelected(autoRotate);

        this.mapCanvas.setAutoRotateMap(autoRotate);
    }
    
    /**
     * Creates every child component and sets this panel's size, transparency and vertical
     * BoxLayout, so it must run before any constructor code touches those fields.
     */
    private void buildLayout()
    {
        this.courseUpButton = new JToggleButton();
        
        this.zoomLabel = new JLabel();
        this.spacerLabel1 = new JLabel();
        this.zoomButtonPanel = new JPanel();
        this.zoomInButton = new JButton();
        this.spacerLabel2 = new JLabel();
        this.zoomOutButton = new JButton();
        
        this.courseUpButton.setMargin(new Insets(0, 3, 0, 3));
        this.courseUpButton.setMaximumSize(new Dimension(15, 15));
        this.courseUpButton.setMinimumSize(new Dimension(15, 15));
        this.courseUpButton.setName("courseup"); // NOI18N
        this.courseUpButton.setPreferredSize(new Dimension(15, 15));
        this.courseUpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Turning the toggle on sets auto-rotation and also forces it; turning it off only
                // clears auto-rotation.
                if(courseUpButton.isSelected())
                {
                    mapCanvas.setAutoRotateMap(true);
                    
                    mapCanvas.setAutoRotateMapForce(true);
                }
                else
                {
                    mapCanvas.setAutoRotateMap(false);
                }

            }
        });

        // The alpha of 178 makes the fill drawn in paintComponent translucent.
        setBackground(new Color(255, 255, 255, 178));
        setMaximumSize(new Dimension(85, 100));
        setMinimumSize(new Dimension(85, 100));
        setOpaque(false);
        setPreferredSize(new Dimension(85, 100));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        zoomLabel.setFont(new Font("Arial", 1, 10));
        zoomLabel.setText("Zoom");
        
        add(this.zoomLabel);

        spacerLabel1.setMaximumSize(new Dimension(5, 5));
        spacerLabel1.setMinimumSize(new Dimension(5, 5));
        spacerLabel1.setPreferredSize(new Dimension(5, 5));
        add(this.spacerLabel1);
        
        // Lays out the plus button, a 2-pixel spacer, the minus button and the course-up toggle
        // left to right.
        zoomButtonPanel.setLayout(new BoxLayout(zoomButtonPanel, BoxLayout.LINE_AXIS));

        zoomInButton.setFont(new Font("Arial", 0, 10));
        zoomInButton.setText("+");
        zoomInButton.setAlignmentX(0.5F);
        zoomInButton.setMargin(new Insets(0, 3, 0, 3));
        zoomInButton.setMaximumSize(new Dimension(15, 15));
        zoomInButton.setMinimumSize(new Dimension(15, 15));
        zoomInButton.setName("plusButton"); // NOI18N
        zoomInButton.setPreferredSize(new Dimension(15, 15));
        zoomInButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Fewer meters per pixel zooms in, for example 12 m/px becomes 10 m/px; one press
                // of minus then restores 12.
                mapCanvas.setViewMetersPerPixel(mapCanvas.getViewMetersPerPixel() / 1.2);
            }
        });

        zoomButtonPanel.add(zoomInButton);

        spacerLabel2.setMaximumSize(new Dimension(2, 1));
        spacerLabel2.setMinimumSize(new Dimension(2, 1));
        spacerLabel2.setPreferredSize(new Dimension(2, 1));
        zoomButtonPanel.add(spacerLabel2);

        zoomOutButton.setFont(new Font("Tahoma", 0, 12));
        zoomOutButton.setText("-");
        zoomOutButton.setAlignmentX(0.5F);
        zoomOutButton.setMargin(new Insets(0, 3, 0, 3));
        zoomOutButton.setMaximumSize(new Dimension(15, 15));
        zoomOutButton.setMinimumSize(new Dimension(15, 15));
        zoomOutButton.setName("minusButton"); // NOI18N
        zoomOutButton.setPreferredSize(new Dimension(15, 15));
        zoomOutButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // For example 10 m/px becomes 12 m/px, showing more ground in the same pixels.
                mapCanvas.setViewMetersPerPixel(mapCanvas.getViewMetersPerPixel() * 1.2);
            }
        });

        zoomButtonPanel.add(zoomOutButton);

        this.courseUpButton.setMargin(new Insets(0, 3, 0, 3));
        this.courseUpButton.setMaximumSize(new Dimension(15, 15));
        this.courseUpButton.setMinimumSize(new Dimension(15, 15));
        this.courseUpButton.setName("courseup"); // NOI18N
        this.courseUpButton.setPreferredSize(new Dimension(15, 15));
        this.courseUpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(courseUpButton.isSelected())
                {
                    mapCanvas.setAutoRotateMap(true);
                    
                    mapCanvas.setAutoRotateMapForce(true);
                }
                else
                {
                    mapCanvas.setAutoRotateMap(false);
                }

            }
        });
        zoomButtonPanel.add(this.courseUpButton);

        add(zoomButtonPanel);
    }
    
    /**
     * Does not call super; because the panel is non-opaque, Swing paints the parent first and this
     * fill lays the translucent background over it, while children are still painted afterwards.
     */
    @Override
    protected void paintComponent(final Graphics graphics)
    {
        final Graphics2D theGraphics = (Graphics2D)graphics;
        
        theGraphics.setColor(this.getBackground());
        
        theGraphics.fillRect(0, 0, getWidth(), getHeight());
    }
}
