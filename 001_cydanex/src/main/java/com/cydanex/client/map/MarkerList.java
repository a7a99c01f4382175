/*
 * Holds map markers keyed by UUID. readParams fills it from parameters named marker0 to marker999,
 * building a circular, raster-image or colour-factory marker for each, depending on its type.
 * getClonedMarker returns the colorClone of a stored marker, or null for an unknown UUID.
 */
package com.cydanex.client.map;

import com.cydanex.autolog.Logger;
import com.cydanex.client.data.ClientParameters;

import java.awt.Color;
import java.util.HashMap;

public class MarkerList extends HashMap<java.util.UUID,IMarker>
{
    private static final Logger log = Logger.getLogger(MarkerList.class);
    
    public IMarker getClonedMarker(final java.util.UUID uuid)
    {
        final IMarker theMarker = this.get(uuid);
        
        if(theMarker==null)
        {
            return null;
        }
        else
        {
            return theMarker.colorClone();
        }
    }

    public void readParams(ClientParameters params)
    {
        log.debug("MarkerList reading");

        // Every index up to 999 is checked, so gaps in the numbering are allowed and entries at
        // 1000 or above are never read.
        for(int i=0;i<1000;i++)
        {
            final String prefix = "marker" + i;

            if(params.isParameter(prefix + "UUID"))
            {
                // Without a type parameter, this default matches none of the branches below, so
                // the entry is logged as unknown and skipped.
                String markerType = "marker";

                IMarker theMarker = null;
                
                java.util.UUID markerUUID = params.getParameterUUID(prefix + "UUID");

                if(params.isParameter(prefix + "type"))
                {
                    markerType= params.getParameter(prefix + "type").toLowerCase();
                }

                if(markerType.equalsIgnoreCase("circularmarker"))
                {
                    theMarker = new Marker();

                    if(params.isParameter(prefix + "radius"))
                    {
                        ((Marker)theMarker).setRadius(params.getParameterDouble(prefix + "radius"));
                    }
                }

                else if(markerType.equalsIgnoreCase("rastermarker"))
                {
                    theMarker = new MarkerRasterImage();                                    

                    ((MarkerRasterImage)theMarker).readParams(params, prefix);
                }
                else if(markerType.equalsIgnoreCase("rgbmarkerfactory"))
                {
                    final ColorMarkerFactory markerFactory = new ColorMarkerFactory();
                    
                    markerFactory.readParams(params, prefix);
                    
                    // Factory markers start out red; colour changes come later through setColor or
                    // colorClone.
                    theMarker = markerFactory.createColorMarker(new Color(0xFF, 0x00, 0x00));
                }
                
                else
                {
                    log.warn("Unknown marker type: " + markerType);
                    continue;
                }

                if(theMarker != null)
                {
                    theMarker.setUUID(markerUUID);
                    // Stored under the UUID just set, so for equal UUIDs the entry with the higher
                    // index replaces the earlier one.
                    this.put(theMarker.getUUID(), theMarker);
                }                            
            }
        }
    }

    
}
