package com.mivorio.dev842139.app960923;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the ID3 tag of a track on the device (a path) or on a server (an http(s) URL).
 */
public class FileTrackInfoTask extends TrackTagTask<String> {
    public FileTrackInfoTask(AudioTrackListener listener) {
        super(listener);
    }

    @Override
    Object lookUp(String location) throws Exception {
        if (!location.startsWith("http://") && !location.startsWith("https://")) {
            try (FileInputStream in = new FileInputStream(location)) {
                FileChannel channel = in.getChannel();
                return ID3TagInfo.read(channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()));
            }
        }

        // A remote track is fetched whole: its v1 tag sits at its end.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        try (InputStream in = new URL(location).openStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                track.write(buffer, 0, read);
            }
        }
        return ID3TagInfo.read(ByteBuffer.wrap(track.toByteArray()));
    }
}
