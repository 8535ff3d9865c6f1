/*
 * Callback to which InputManager.registerKeys forwards the requested key codes.
 */
package obvoLia.InputManager;

import java.util.Collection;

public interface IInputManagerCB {
    public void registerKeys(Collection<Integer> keys);
}
