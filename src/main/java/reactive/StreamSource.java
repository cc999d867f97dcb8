package reactive;

/**
 * The work behind a Stream. It runs once per subscription and reports through the emitter.
 */
public interface StreamSource {
    void subscribe(StreamEmitter emitter);
}
