package com.mivorio.dev842139.app960923;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.nio.channels.FileChannel;

/**
 * Reads the ID3 tag of a bundled asset through its descriptor, then closes the descriptor.
 */
public class AssetMetadataTask extends TrackTagTask<AssetFileDescriptor> {
    public AssetMetadataTask(AudioTrackListener listener) {
        super(listener);
    }

    @Override
    Object lookUp(AssetFileDescriptor descriptor) throws Exception {
        // The asset is a stretch of the package file: read just that stretch, as
        // MediaMetadataRetriever.setDataSource(fd, offset, length) would.
        try (FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            return ID3TagInfo.read(in.getChannel().map(FileChannel.MapMode.READ_ONLY,
                    descriptor.getStartOffset(), descriptor.getLength()));
        } finally {
            descriptor.close();
        }
    }
}
