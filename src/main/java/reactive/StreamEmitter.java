package reactive;

/**
 * Implemented by the subscriber. A disposed emitter wants no further events.
 */
public interface StreamEmitter {
    void onNext(Object value);

    void onError(Throwable error);

    void onComplete();

    boolean isDisposed();
}
