/*
 * Two opcode handlers that connect IPC messages to the input side: one fetches the next input
 * event as a list of strings and writes it back to the client, and the other reads key codes and
 * registers them with the input manager.
 */
package obvoLia.Connector;

import obvoLia.InputManager.IInputManagerCC;

import java.util.List;

public class InputHandlers {

    private static final String TAG = "ConnectorInputHandlers";
    /**
     * Level 3 leaves LOGV false.
     */
    private static final int LOG_LEVEL = 3;
    private static final boolean LOGV = LOG_LEVEL >= 4;

    public static class InputEvent extends AbstractHandler {
        private final Connector api;
        public InputEvent(Connector api) { this.api = api; }
        @Override
        public void handle(IPCSession session) throws Exception {
            // The reply goes into the session's buffered stream and is sent when IPCSession.handle
            // flushes after this method returns.
            List<String> event = api.dispatch();
            session.writeList(IPCSession.STRING, event);
        }
    }

    public static class InputRegisterKeys extends AbstractHandler {
        private final IInputManagerCC manager;
        public InputRegisterKeys(IInputManagerCC manager) { this.manager = manager; }
        @Override
        public void handle(IPCSession session) throws Exception {
            // Each key code arrives as one string that KEY_CODE parses. Nothing is written back,
            // so the client receives no bytes for this opcode.
            List<Integer> values = session.readList(IPCSession.KEY_CODE);
            manager.registerKeys(values);
        }
    }
}
