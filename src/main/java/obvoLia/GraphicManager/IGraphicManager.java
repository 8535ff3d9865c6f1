/*
 * Empty marker interface extended by the graphic manager contracts, such as IGraphicManagerCC.
 */
package obvoLia.GraphicManager;

public interface IGraphicManager {
}
