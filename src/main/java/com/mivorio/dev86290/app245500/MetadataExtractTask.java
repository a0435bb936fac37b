package com.mivorio.dev86290.app245500;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataExtractTask extends AsyncTask<AssetFileDescriptor, Void, Metadata> implements BackgroundTask {
    private MetadataListener listener;

    /**
     * Only the first descriptor is read. Returns Metadata.empty() if it is null or extraction
     * throws.
     */
    private static Metadata extractMetadata(AssetFileDescriptor... fileDescriptors) {
        if (fileDescriptors[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor afd = fileDescriptors[0];
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                MetadataBuilder metaBuilder = new MetadataBuilder();
                // Artist falls back to key 13 when key 2 yields null.
                return metaBuilder.setTitle(retriever.extractMetadata(7))
                .setArtist(retriever.extractMetadata(2) != null ? retriever.extractMetadata(2) : retriever.extractMetadata(13))
                .setAlbum(retriever.extractMetadata(1))
                .setYear(retriever.extractMetadata(8))
                .setDuration(retriever.extractMetadata(9))
                .setGenre(retriever.extractMetadata(6))
                .build();
            } catch (IllegalArgumentException e) {
            	e.printStackTrace();
            } catch (RuntimeException e) {
            	e.printStackTrace();
            } finally {
                // Runs after both success and failure, so the retriever is released before the
                // empty result is returned.
                try {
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

    /**
     * Clearing the listener ensures a cancelled task never reports a result.
     */
    @Override
    protected final void onCancelled() {
    	listener = null;
    }

    @Override
    protected final void onPostExecute(Metadata result) {
        // Results are delivered only if the task was not cancelled and a listener is still set.
        if (!(isCancelled() || listener == null)) {
            listener.onMetadata(result);
        }
    }
}
