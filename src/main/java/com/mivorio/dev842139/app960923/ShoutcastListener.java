package com.mivorio.dev842139.app960923;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Looks up a live stream's status on its SHOUTcast server: the status page /7.html, whose body
 * is the line current,status,peak,max,unique,bitrate,title.
 */
public class ShoutcastListener extends TrackInfoTask<String> {
    private final ShoutcastInfoListener listener;

    public ShoutcastListener(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    Object lookUp(String streamUrl) throws Exception {
        URL page = new URL(new URL(streamUrl), "/7.html");
        URLConnection connection = page.openConnection();
        // The server gives the status page to browsers only, and the stream itself to players.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, read);
            }
        }

        String line = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
        String[] values = line.split(",", 7);
        try {
            if (values.length == 7) {
                return new ShoutcastInfo(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                        Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                        Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6].trim());
            }
        } catch (NumberFormatException e) {
            // Not a status line; told below.
        }
        throw new IOException("The stream server's status page " + page + " gives no status");
    }

    @Override
    void found(Object info) {
        listener.getData((ShoutcastInfo) info);
    }

    @Override
    void failed(String message) {
        listener.showMessageBox("Could not read the stream's status: " + message);
    }
}
