package obvoLia.InputManager;

import android.view.KeyEvent;

/**
 * Forwards Android key events to Ginga; only the key path is defined here.
 */
public interface IInputManager {
    /**
     * Informs Ginga which key has been pressed.
     * @param event KeyEvent
     * @return true when considered an Ginga event, false otherwise.
     */
    public boolean KeyEvent(KeyEvent event);
}
