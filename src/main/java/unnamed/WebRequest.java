package unnamed;

/**
 * Callbacks of a request for a stream's status page.
 */
public final class WebRequest {
    private WebRequest() {
    }

    public interface Listener {
        /** A failed request: -1 when the page could not be fetched, -3 when it could not be read. */
        void onError(String errorHtml, int errorCode);

        void onResult(StreamInfo result);
    }
}
