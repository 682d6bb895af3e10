// Stand-in for the obfuscated OkHttp 3 ResponseBody (b.ab): a thin facade over okhttp3.ResponseBody (okhttp 4.12.0).
package b;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class ab {
    private final ResponseBody body;

    ab(ResponseBody body) {
        this.body = body;
    }

    /** bytes */
    public byte[] d() throws IOException {
        return body.bytes();
    }

    /** string */
    public String e() throws IOException {
        return body.string();
    }
}
