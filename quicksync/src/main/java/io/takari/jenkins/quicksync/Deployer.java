package io.takari.jenkins.quicksync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Uploads a file by HTTP PUT to a Maven repository, at the path its coordinates give in the Maven
 * layout. Basic auth is sent only when a user is given.
 */
class Deployer {

    private final String url;
    private final String user;
    private final String pass;

    Deployer(String url, String user, String pass) {
        this.url = url;
        this.user = user;
        this.pass = pass;
    }

    /**
     * @param coords
     *            groupId:artifactId:extension:version, e.g. "org.example:a:tgz:1.2-SNAPSHOT" goes to
     *            url/org/example/a/1.2-SNAPSHOT/a-1.2-SNAPSHOT.tgz
     */
    void deploy(File file, String coords) throws IOException {
        String[] c = coords.split(":");
        String path = String.format("%s/%s/%s/%s/%s-%s.%s", url, c[0].replace('.', '/'), c[1], c[3], c[1], c[3], c[2]);
        // The body closes the stream once written; this closes it too where no body is sent.
        try (FileInputStream in = new FileInputStream(file)) {
            Request.Builder request = new Request.Builder().url(path).put(new InputStreamRequestBody(null, in));
            if (!user.isEmpty()) {
                request.header("Authorization", Credentials.basic(user, pass));
            }
            try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException(String.format("deploy of %s to %s failed:%s %s", coords, path, response.code(), response.message()));
                }
            }
        }
    }
}
