// Stand-in for the shrunk jsoup build's HTTP response (org.a.a_2.e); hands on to jsoup's Connection.Response.
package org.a.a_2;

import java.io.IOException;
import org.jsoup.Connection;
import org.jsoup.nodes.f;

public class e {
    private final Connection.Response response;

    public e(Connection.Response response) {
        this.response = response;
    }

    // HTTP status code.
    public int e() {
        return response.statusCode();
    }

    // HTTP status message.
    public String f() {
        return response.statusMessage();
    }

    // Parses the body into a document. As in jsoup, once per response (unless it was bufferUp()ed),
    // and it throws on a bad body or content type.
    public f g() throws IOException {
        return new f(response.parse());
    }
}
