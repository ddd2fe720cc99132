package n;

import java.io.IOException;

/**
 * Receives the outcome of a call.
 */
public interface f {
    /**
     * Called when the request could not be executed.
     */
    void onFailure(e call, IOException e);

    /**
     * Called when a response was returned.
     */
    void onResponse(e call, a0 response);
}
