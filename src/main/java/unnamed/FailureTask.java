package unnamed;

/**
 * Delivers a failure to the caller on the UI thread, with the exception's message.
 */
public final class FailureTask implements Runnable {
    private final ChannelResult result;
    private final String code;
    private final Exception exception;

    /**
     * variant: the code passes 2, the only variant there is.
     */
    public FailureTask(ChannelResult result, String code, Exception exception, int variant) {
        this.result = result;
        this.code = code;
        this.exception = exception;
    }

    @Override
    public void run() {
        result.fail(code, exception.getMessage(), null);
    }
}
