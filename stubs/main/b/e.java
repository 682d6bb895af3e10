// Stand-in for the obfuscated OkHttp 3 Call (what b.v.a(y) returns): a thin facade over okhttp3.Call (okhttp 4.12.0).
package b;

import java.io.IOException;

import okhttp3.Call;

public final class e {
    private final Call call;

    e(Call call) {
        this.call = call;
    }

    /** execute */
    public aa a() throws IOException {
        return new aa(call.execute());
    }
}
