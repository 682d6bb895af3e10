// Stand-in for the obfuscated OkHttp 3 MediaType (b.u): a thin facade over okhttp3.MediaType (okhttp 4.12.0).
package b;

import okhttp3.MediaType;

public final class u {
    final MediaType mediaType;

    private u(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** MediaType.parse */
    public static u a(String value) {
        MediaType parsed = MediaType.parse(value);
        return parsed == null ? null : new u(parsed);
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }
}
