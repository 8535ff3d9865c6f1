/*
 * Each opcode handler processes one session request and reports its name.
 */
package obvoLia.Connector;

public interface IPCHandler {
	
	public void handle(IPCSession session) throws Exception;
	
	public String getName();

}
