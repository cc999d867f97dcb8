package reactive;

/**
 * A cold stream: nothing runs until subscribe, and each subscription runs the source again on the
 * subscribing thread.
 */
public final class Stream {
    private final StreamSource source;

    private Stream(StreamSource source) {
        this.source = source;
    }

    public static Stream create(StreamSource source) {
        return new Stream(source);
    }

    public void subscribe(StreamEmitter emitter) {
        source.subscribe(emitter);
    }
}
