/*
 * Callback that moves and resizes the video to the rectangle given as x, y, width and height.
 */
package jalvoRia;

public interface IMediaControlCB {
	
	void OnVideoResize(int x, int y, int width, int height);
	
}
