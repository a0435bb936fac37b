/*
 * AsyncTask that reads tags from an audio asset descriptor off the main thread and hands the
 * result to a MetadataListener on the main thread.
 */
package com.mivorio.dev86290.app245500;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataExtractTask extends AsyncTask<AssetFileDescriptor, Void, Metadata> implements BackgroundTask {
    private MetadataListener listener;

    /**
     * Only the first descriptor is used. A null first descriptor, or any runtime failure while
     * reading, yields Metadata.empty() instead of throwing.
     */
    private static Metadata extractMetadata(AssetFileDescriptor... fileDescriptors) {
        if (fileDescriptors[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor afd = fileDescriptors[0];
                // The offset and length bound the read to the asset's slice of the shared file, so
                // neighbouring data in the same file is not read.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Artist falls back to album artist when artist yields null.
                return new MetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
            } catch (IllegalArgumentException e) {
            	// The IllegalArgumentException case is caught separately but handled the same way
            	// as any other RuntimeException.
            	e.printStackTrace();
            } catch (RuntimeException e) {
            	e.printStackTrace();
            } finally {
                try {
                    // This cleanup runs after both success and failure, so the retriever and the
                    // descriptor are released even when empty metadata is returned.
                    retriever.release();
                    // The task holds the only reference to the descriptor.
                    fileDescriptors[0].close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return Metadata.empty();
    }

    public MetadataExtractTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final Metadata doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected final void onCancelled() {
    	// Dropping the listener on cancel means no result is delivered after cancellation.
    	listener = null;
    }

    @Override
    protected final void onPostExecute(Metadata result) {
        // The guard rechecks both cancellation and the listener before delivering.
        if (!(isCancelled() || listener == null)) {
            listener.onMetadata(result);
        }
    }
}
