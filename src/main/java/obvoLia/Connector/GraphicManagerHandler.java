/*
 * Serves as a base for handlers that create graphics objects: handle reads an id, lets the
 * subclass build the object from the remaining session data, then stores it under that id.
 */
package obvoLia.Connector;

import obvoLia.GraphicManager.IGraphicManagerCC;

public abstract class GraphicManagerHandler extends AbstractHandler {

	protected final IGraphicManagerCC manager;
	
	public GraphicManagerHandler(IGraphicManagerCC manager) {
		this.manager = manager;
	}
	
	protected abstract Object newGraphic(IGraphicManagerCC manager, IPCSession session) throws Exception;

	@Override
	public void handle(IPCSession session) throws Exception {
		int id = session.readInt();
		
		Object graphic = this.newGraphic(this.manager, session);
		
		IPCSession.setObject(id, graphic);
	}


}
