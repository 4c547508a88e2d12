package flipboard.toolbox.rx;

import rx.Subscriber;

/**
 * A Subscriber that ignores what it gets.
 */
public class EmptySubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
