package n;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public final class c implements Closeable, Flushable {

    // Okay to expose this to the entire package.
    n.e0.e.d o;

    /**
     * Both methods do nothing and leave o untouched.
     */
    @Override
    public void close() throws IOException {

    }

    @Override
    public void flush() throws IOException {

    }
}
