/*
 * Reads an object id from the session and removes that object from IPCSession's shared registry;
 * id 0 throws.
 */
package obvoLia.Connector;

public class DeleteHandler implements IPCHandler {

	@Override
	public void handle(IPCSession session) throws Exception {
		int id = session.readInt();
		if (id == 0) {
			throw new RuntimeException("No id given for delete handler");
		}
		IPCSession.removeObject(id);
	}

	@Override
	public String getName() {
		return "delete";
	}

}
