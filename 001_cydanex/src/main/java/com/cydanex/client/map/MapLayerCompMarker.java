/*
 * Draws each competitor's marker at its current GPS position, after sorting the shared competitor
 * list. Competitors are skipped when they are not selected for drawing, have draw state NoDrawing,
 * lack a position or marker, or fall outside the selection while only the selection is shown.
 * Outside-selection competitors are drawn in translucent grey instead when drawUnselected is set.
 * The followed competitor gets a follow image under its marker. Initials, when enabled, are drawn
 * at the marker's lower right with a black outline.
 */
package com.cydanex.client.map;

import com.cydanex.client.data.ClientEventRaceData;
import com.cydanex.client.data.Competitor;
import com.cydanex.client.data.GPSPos;
import com.cydanex.client.gui.MTMapCanvas;
import com.cydanex.client.gui.StretchImagePainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.List;

public class MapLayerCompMarker implements IMapLayer
{
    private boolean visible=true;
    /**
     * Starts at 100 and can be changed through setZOrder.
     */
    private int zOrder=100;
    
    private List<Competitor> competitors;
    private ClientEventRaceData raceData;
    /**
     * Only matters while the race data says to show only the selection.
     */
    private boolean drawUnselected;
    
    
    private int initialsFontSize;
    
    public MapLayerCompMarker(List<Competitor> competitors, int initialsFontSize, ClientEventRaceData raceData, boolean drawUnselected)
    {
        super();
        this.initialsFontSize = initialsFontSize;
        
        this.raceData = raceData;
        
        this.competitors = competitors;
        
        // Loaded once per layer from the classpath and reused for every draw.
        this.followImage 
        = java.awt.Toolkit.getDefaultToolkit().getImage
        ( this.getClass().getResource( "/com/cydanex/client/gui/res/" + "follow" + ".png" ) );

        this.drawUnselected = drawUnselected;
        
    }
    
    private Image    followImage;
    
    public void drawMapLayer(Graphics2D g2, MTMapCanvas mapCanvas)
    {
        // This is the same list object passed to the constructor, so the sort reorders the
        // caller's list in place; later competitors are drawn over earlier ones.
        List<Competitor> usedComps = this.competitors;
        
        Collections.sort(usedComps);
        
        for(Competitor curComp: usedComps)
        {
            boolean drawGray = false;
            
            if(!curComp.isSelectedForDrawing())
            {
                continue;
            }
            
            if(curComp.getDrawState() == Competitor.DrawState.NoDrawing)
            {
                continue;
            }
            
            if(this.raceData.onlyShowSelection())
            {
                if(!curComp.isInSelection())
                {
                    if(!this.drawUnselected)
                    {
                        continue;
                    }
                    else
                    {
                        drawGray = true;
                    }
                }
            }
            
            Color theColor = curComp.getColor();
            
            if(drawGray)
            {
                // Fixed grey with alpha 70, used in place of the competitor's own colour.
                theColor= new Color(100,100,100,70);
            }
            
            IMarker theMarker = curComp.getCompMarker();
            
            GPSPos pos;
            
            if((pos = curComp.getCurrentGPS()) == null)
            {
                continue;
            }
                                    
            if(theMarker == null)
            {
                continue;
            }
            
            if(pos == null)
            {
                continue;
            }
            
            final Point2D.Double markerViewPos = new Point2D.Double();
            
            // Converts the projected position to view pixels; both the follow image and the
            // initials are placed from this point.
            mapCanvas.getProjToViewTransform().transform(pos.proj, markerViewPos);
                
            if(mapCanvas.getCompFollow() == curComp)
            {
                // The 41-pixel square runs from 20 pixels left and above the marker to 20 pixels
                // right and below it, so it is centred on the marker.
                new StretchImagePainter(false, true, null, new Insets(20,20,21,21),new Insets(20,20,21,21),followImage).paint(g2, (int)markerViewPos.x - 20, (int)markerViewPos.y - 20, 41, 41);
            }

            // The marker object keeps its colour between draws, so it is set to this pass's
            // colour; the check compares references, so a freshly built grey colour always leads
            // to setColor.
            if(theMarker.getColor() != theColor)
            {
                theMarker.setColor(theColor);
            }
            
            theMarker.drawMarker(pos, g2, mapCanvas);
            
            // Greyed competitors never get initials.
            if(curComp.getShowInitials() && (curComp.getInitials() != null) && (!drawGray))
            {
                g2.setFont(new java.awt.Font("Arial", Font.BOLD, this.initialsFontSize));

                final Dimension size = theMarker.getSize(mapCanvas.getViewMetersPerPixel());
                // Places the text baseline at the marker's lower right corner plus 3 pixels down;
                // for example a 10x10 marker at (100, 50) gives (105, 58).
                int cursorX = (int)(markerViewPos.x + (size.getWidth() / 2d));
                int cursorY = (int)(markerViewPos.y + (size.getHeight() / 2d) + 3d);

                Color outlineColor = null;
                Color textColor = null;

                // InColor draws white text; any other state draws the text in the competitor's
                // colour, which here is never grey.
                if(curComp.getDrawState() == Competitor.DrawState.InColor)
                {
                    outlineColor = Color.BLACK;
                    textColor = Color.WHITE;
                }
                else
                {
                    outlineColor = Color.BLACK;
                    textColor = theColor;
                }

                g2.setPaint(outlineColor);

                // Four copies offset by one pixel diagonally form the black outline that the text
                // drawn last sits on.
                g2.drawString(curComp.getInitials(), cursorX + 1, cursorY + 1);
                g2.drawString(curComp.getInitials(), cursorX - 1, cursorY + 1);
                g2.drawString(curComp.getInitials(), cursorX + 1, cursorY - 1);
                g2.drawString(curComp.getInitials(), cursorX - 1, cursorY - 1);

                g2.setPaint(textColor);

                g2.drawString(curComp.getInitials(), cursorX, cursorY);
            }
        }
    }

    public void setZOrder(int zOrder)
    {
        this.zOrder = zOrder;
    }

    public int getZOrder()
    {
        return zOrder;
    }

    /**
     * drawMapLayer does not read this flag.
     */
    public boolean isVisible()
    {
        return this.visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isStatic()
    {
        return false;
    }
}
