// Stand-in for the obfuscated OkHttp 3 RequestBody (b.z): a thin facade over okhttp3.RequestBody (okhttp 4.12.0).
package b;

import okhttp3.RequestBody;

public final class z {
    final RequestBody body;

    private z(RequestBody body) {
        this.body = body;
    }

    /** RequestBody.create(MediaType, String) */
    public static z a(u mediaType, String content) {
        return new z(RequestBody.create(content, mediaType == null ? null : mediaType.mediaType));
    }

    @Override
    public String toString() {
        return body.toString();
    }
}
