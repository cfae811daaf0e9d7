package unnamed;

/**
 * The callback that the app's UI side hands in with each call: it receives one success value or
 * one failure.
 */
public interface ChannelResult {
    void success(Object value);

    void fail(String code, String message, Object details);
}
