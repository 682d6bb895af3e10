// Stand-in for the obfuscated OkHttp 3 Response (b.aa): a thin facade over okhttp3.Response (okhttp 4.12.0).
package b;

import okhttp3.Headers;
import okhttp3.Response;

public final class aa {
    private final Response response;

    aa(Response response) {
        this.response = response;
    }

    /** code */
    public int b() {
        return response.code();
    }

    /** isSuccessful */
    public boolean c() {
        return response.isSuccessful();
    }

    /** message */
    public String d() {
        return response.message();
    }

    /** header */
    public String a(String name) {
        return response.header(name);
    }

    /** headers */
    public Headers f() {
        return response.headers();
    }

    /** body */
    public ab g() {
        return response.body() == null ? null : new ab(response.body());
    }

    @Override
    public String toString() {
        return response.toString();
    }
}
