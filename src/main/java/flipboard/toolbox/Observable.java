package flipboard.toolbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps observers and tells each of them, with this object as the sender.
 */
public class Observable {

    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void notifyObservers(Object message, Object arg) {
        for (Observer observer : observers) {
            observer.notify(this, message, arg);
        }
    }
}
