/*
 * Defines what a map marker provides: a UUID identity, drawing either at a GPS position through a
 * map canvas or at a point already in view coordinates, a colour, a size that depends on map
 * scale, and colorClone, which MarkerList hands out in place of the stored marker.
 */
package com.cydanex.client.map;

import com.cydanex.client.data.GPSPos;
import com.cydanex.client.gui.MTMapCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public interface IMarker
{
    public java.util.UUID getUUID();
    
    public void setUUID(java.util.UUID uuid);
    
    public void drawMarker(final GPSPos pos, final Graphics2D graphics, final MTMapCanvas mapCanvas);
    
    public void drawMarker(final Point2D pos, final Graphics2D graphics);
    
    public Color getColor();
    
    public void setColor(final Color color);
    
    public Dimension getSize(double metersPerPixel);
    
    public IMarker colorClone();
}
