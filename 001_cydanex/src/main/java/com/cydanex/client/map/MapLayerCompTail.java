/*
 * Draws a dashed one-pixel tail behind each drawn competitor, walking backwards from its current
 * GPS position through linked earlier positions until their sample time falls before the start of
 * the tail. Tail length comes either from the competitor itself (tail mode 1) or from its entry in
 * mark pass list 0. Positions are turned into view points and gathered into polylines. A polyline
 * is drawn and a new one begun where the connected chain breaks or a segment leaves the view. The
 * graphics stroke is replaced for the walk and restored at the end.
 */
package com.cydanex.client.map;

import com.cydanex.client.data.ClientEventRaceData;
import com.cydanex.client.data.Competitor;
import com.cydanex.client.data.CompetitorMarkPassInfo;
import com.cydanex.client.data.GPSPos;
import com.cydanex.client.gui.Extent;
import com.cydanex.client.gui.IProgressDataGetter;
import com.cydanex.client.gui.MTMapCanvas;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MapLayerCompTail implements IMapLayer
{
    private boolean visible = true;
    
    final private List<Competitor> competitors;
    
    private IProgressDataGetter markPassInfoSource = null;
    
    /**
     * Null when built with the one-argument constructor, which turns off the selection-only
     * filter.
     */
    private ClientEventRaceData raceData;
    
    /**
     * Leaves markPassInfoSource and raceData null; drawMapLayer then draws every selected
     * competitor, with a 24 h tail unless its tail mode gives its own length.
     */
    public MapLayerCompTail(List<Competitor> competitors)
    {
        super();
        this.competitors = competitors;
    }
    
    public MapLayerCompTail(List<Competitor> competitors, IProgressDataGetter markPassInfoSource, ClientEventRaceData raceData)
    {
        super();
        this.markPassInfoSource = markPassInfoSource;
        this.competitors = competitors;
        this.raceData = raceData;
    }
    
    public void drawMapLayer(Graphics2D g2, MTMapCanvas mapCanvas)
    {
        // Reused for every competitor; lastPoint is the start of the current polyline and
        // nextPoint receives each converted point.
        Point2D.Double lastPoint = new Point2D.Double(0,0);
        Point2D.Double nextPoint = new Point2D.Double(0,0);
        
        final Extent viewExtent = mapCanvas.getViewProjExtent();
            
        final AffineTransform projToViewTransform = mapCanvas.getProjToViewTransform();
        
        final Stroke prevStroke = g2.getStroke();
        
        // One-pixel dashed stroke with round caps and joins: 2 pixels drawn, 2 pixels skipped,
        // dash phase 1.
        g2.setStroke(new BasicStroke
                (   1.0F, 
                    BasicStroke.CAP_ROUND, 
                    BasicStroke.JOIN_ROUND, 
                    1.0F, 
                    new float[] {2.0F}, 
                    1.0F
                )
        );

        
        // Sorts the caller's list in place, which also sets the order in which tails overlap.
        Collections.sort(this.competitors);
        
        for(Competitor curComp: this.competitors)
        {
            if(!curComp.isSelectedForDrawing())
            {
                continue;
            }
        
            g2.setPaint(curComp.getColor());
            
            GPSPos curPos = curComp.getCurrentGPS();
            
            if(curPos== null)
            {
                continue;
            }
            
            if(this.raceData != null && this.raceData.onlyShowSelection())
            {
                if(!curComp.isInSelection())
                {
                    continue;
                }
            }
            
            // The tail ends at this time; all tail arithmetic below is in milliseconds.
            final long curTimeMs = curComp.getGPSDataSet().getCurrentTimems();
            
            long tailLengthForThisComp;
            
            // tail mode 1 uses the competitor's own tail length
            if(curComp.getTailMode() != 1)
            {
                // Uses the first entry of list 0 for this competitor and adds 20 s. For example,
                // with the current time 600000 ms and a pass at 500000 ms the tail is 120000 ms.
                // With no entry, or no mark pass source, the tail is 86400000 ms (24 h).
                final List<CompetitorMarkPassInfo> passedMarks = this.markPassInfoSource != null
                        ? this.markPassInfoSource.getMarkPassInfoList(0)
                        : Collections.<CompetitorMarkPassInfo>emptyList();
                
                tailLengthForThisComp = 1000l * 60l * 60l * 24l;

                // first get the passes record for this competitor
                for(int i=0;i<passedMarks.size();i++)
                {
                    final CompetitorMarkPassInfo curMark = passedMarks.get(i);

                    if(curMark.getCompetitor().equals(curComp))
                    {
                        tailLengthForThisComp = (curTimeMs - curMark.getPassTime().getTime()) + (20000l);
                        break;
                    }
                }
            }
            else
            {
                // Subtracted from a millisecond time below, so it is used as a length in
                // milliseconds.
                tailLengthForThisComp = curComp.getTaleLength();
            }
            
            boolean lineStarted = false;
            
            GPSPos nextpos;
            
			List<Point2D> pts = new LinkedList<Point2D>();
			
			if(curPos.prev != null)
				projToViewTransform.transform(curPos.prev.proj, lastPoint);
			
            // Continues while a position is no older than the tail start; for example, with a
            // current time of 600000 ms and a 120000 ms tail, positions back to 480000 ms are
            // walked.
            for
            (
                GPSPos pos = curPos;
                pos.sampletime.getTime()>=(curTimeMs - tailLengthForThisComp);
                pos=nextpos
            )
            {                
                // connectPrev links to the previous position on the same connected stretch; null
                // means the stretch ends here.
                nextpos=pos.connectPrev;                    
                
                if(nextpos==null)
                {
                	// Flushes what has been gathered so far; when nextpos is also null the walk
                	// stops.
                	drawPath(g2, lastPoint, pts);
                	pts.clear();
                	
                	if((nextpos = pos.prev)==null)
                	{
                		break;
                	}
                	else
                	{
	                    // The jump from pos to pos.prev becomes the first segment of a new
	                    // polyline, added without the view test and tail-start cut below.
	                    projToViewTransform.transform(pos.proj, lastPoint);
	                    
	                    lineStarted = true;
	                    
	                    projToViewTransform.transform(nextpos.proj, nextPoint);
                        
	                    pts.add(new Point2D.Double(nextPoint.getX(), nextPoint.getY()));
	                    
	                    continue;
                	}
                }
                else if(nextpos.sampletime.getTime() < (curTimeMs - tailLengthForThisComp))
                {
                    // cut the last segment at the start of the tail
                    nextpos = curComp.getGPSDataSet().interpolateGPSPos(curTimeMs - tailLengthForThisComp, pos, nextpos);
                }
                                    
                // skip line segments, which are not at all in visible range
                if(!viewExtent.IsInside(pos.proj.getX(), pos.proj.getY()) && !viewExtent.IsInside(nextpos.proj.getX(), nextpos.proj.getY()))
                {
                	// A polyline in progress is drawn and closed here, so the next visible segment
                	// starts a separate one.
                	if(lineStarted)
                	{
                		
		                drawPath(g2, lastPoint, pts);
                		
                		lineStarted = false;
                		
                		pts.clear();
                		continue;
                	}
                    
                	else
                	{
                		continue;
                	}
                }
                                    
                // The first visible segment of a polyline fixes its start at the newer end of that
                // segment.
                if(!lineStarted)
                {
                    projToViewTransform.transform(pos.proj, lastPoint);
                
                    lineStarted = true;
                }
                
                projToViewTransform.transform(nextpos.proj, nextPoint);

                pts.add(new Point2D.Double(nextPoint.getX(), nextPoint.getY()));
            }
        }
        
        // Puts back the stroke saved at the start, so layers drawn later are not dashed.
        g2.setStroke(prevStroke);
    }
    
    /**
     * Draws one polyline from startPoint through every point in the list in order, and returns the
     * number of points used; an empty list draws nothing and returns 0, and three listed points
     * return 4.
     */
    private static int    drawPath
    (
    	Graphics2D	g2,
    	final Point2D                               startPoint,
    	final List<Point2D> 	pointList
    )
    {
    	if(pointList.size() == 0)
    	{
    		return 0;
    	}
    	
    	final GeneralPath gPath= new GeneralPath(GeneralPath.WIND_EVEN_ODD, pointList.size());
    	
    	// Coordinates are narrowed to float for GeneralPath.
    	gPath.moveTo((float)startPoint.getX(), (float)startPoint.getY());
    	
    	final Iterator<Point2D> iPt = pointList.iterator();
    	
    	while(iPt.hasNext())
    	{
    		final Point2D curPt = iPt.next();
    		gPath.lineTo((float)curPt.getX(), (float)curPt.getY());    		
    	}
    	
    	g2.draw(gPath);
    	
    	return pointList.size()+1;
    }

    public int getZOrder()
    {
        // Fixed at 90; this layer has no setter for it.
        return 90;
    }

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
