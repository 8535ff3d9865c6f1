/*
 * Holds the FrameLayout and screen Rect that OnGingaModeStart hands back. The constructor rejects
 * null for either one, and there are no setters, so both getters return the values it accepted.
 */
package jalvoRia;

import android.graphics.Rect;
import android.widget.FrameLayout;

import java.security.InvalidParameterException;

public class GingaLayout {
	
	private FrameLayout frame;
	private Rect screenSize;
	
	public GingaLayout(FrameLayout frame, Rect screenSize)
	{
		// Both arguments are required. A null for either one throws InvalidParameterException
		// before any field is set.
		if (frame == null || screenSize == null)
		{
			throw new InvalidParameterException();
		}
		
		this.frame = frame;
		this.screenSize = screenSize;
	}	
	
	public FrameLayout getFrame()
	{
		return this.frame;
	}
	
	public Rect getScreenSize()
	{
		return this.screenSize;
	}	
}
