/*
 * Empty marker interface extended by the media control contracts, such as IMediaControlCC.
 */
package obvoLia.MediaControl;

public interface IMediaControl {
}
