/*
 * Empty media-control interface; it declares no methods, so implementing it adds no obligations.
 */
package jalvoRia;

public interface IMediaControl {

}
