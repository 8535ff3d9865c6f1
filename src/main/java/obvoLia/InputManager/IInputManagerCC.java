/*
 * Extends IInputManager with a target view, a key-registration callback, a touch on/off switch and
 * key-code registration.
 */
package obvoLia.InputManager;

import android.view.View;

import java.util.Collection;

public interface IInputManagerCC extends IInputManager {
    public void setGingaSurface (View v);
    public void setInputManagerCB(IInputManagerCB cbHandler);
    public void registerTouch(boolean value);
    public void registerKeys(Collection<Integer> keys);
}
