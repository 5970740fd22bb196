/*
 * Adapts an InputStream to an OkHttp request body so its bytes are streamed into the request sink.
 */
package io.takari.jenkins.quicksync;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class InputStreamRequestBody extends RequestBody {

    private String mediaType;
    private InputStream stream;

    public InputStreamRequestBody(String mediaType, InputStream stream) {
        this.mediaType = mediaType;
        this.stream = stream;
    }

    @Override
    public MediaType contentType() {
        // A null media type falls back to application/octet-stream.
        return MediaType.parse(mediaType != null ? mediaType : "application/octet-stream");
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        // The stream is closed after being drained, so the body can be written only once.
        // contentLength is not overridden, so the length is reported as unknown.
        try (Source source = Okio.source(stream)) {
            sink.writeAll(source);
        }
    }
}
