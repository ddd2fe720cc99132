package n;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Body read from a byte source.
 */
public abstract class b0 implements Closeable {

    /** Charset of the content type, or the default one if there is none. */
    private Charset a() {
        // This default is kept when e() returns null.
        Charset charset = n.e0.c.i;
        u contentType = e();
        if (contentType != null) {
            charset = contentType.b(n.e0.c.i);
        }
        return charset;
    }

    /**
     * Returns the content type of this body, or null.
     */
    @Nullable
    public abstract u e();

    /**
     * Returns the number of bytes in this body.
     */
    public abstract long d();

    /**
     * Returns the source to read this body from.
     */
    public abstract o.e s();

    /**
     * Returns a new body that reads from {@code content}.
     */
    public static b0 g(@Nullable u contentType, long contentLength, o.e content) {
        // A missing source fails here, when the body is made, not at the first read.
        Objects.requireNonNull(content, "source == null");

        return new b0() {
            @Override
            @Nullable
            public u e() {
                return contentType;
            }

            @Override
            public long d() {
                return contentLength;
            }

            @Override
            public o.e s() {
                return content;
            }
        };
    }

    /**
     * Returns a new body that transmits {@code content}.
     */
    public static b0 j(@Nullable u contentType, byte[] content) {
        o.c buffer = new o.c();
        buffer.G0(content);
        // The length comes from the array, so d() matches the bytes in the buffer.
        return g(contentType, content.length, buffer);
    }

    /**
     * Closes this, freeing any resources held by the body.
     */
    @Override
    public void close() {
        // Bodies from g() return the same source every time, so after close they cannot be read
        // again.
        n.e0.c.g(s());
    }

    /**
     * Returns a string from the body.
     */
    public final String w() {
        // s() is called once so that the source that is read is also the one closed.
        o.e source = s();
        try {
            Charset charset = n.e0.c.c(source, a());
            return source.y0(charset);
        } finally {
            // Closed even when decoding throws, so this can be called only once per body.
            n.e0.c.g(source);
        }
    }

}
