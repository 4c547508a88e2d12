/*
 * Callback for Observable.notifyObservers: sender is the notifying object; message and arg have no
 * fixed type.
 */
package flipboard.toolbox;

public interface Observer {
    void notify(Object sender, Object message, Object arg);
}
