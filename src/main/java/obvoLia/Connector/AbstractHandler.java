/*
 * Gives each IPC handler a default name: its runtime class's simple name.
 */
package obvoLia.Connector;

public abstract class AbstractHandler implements IPCHandler {

    @Override
    public String getName() {
        final String name = this.getClass().getSimpleName();
        return name;
    }
}
