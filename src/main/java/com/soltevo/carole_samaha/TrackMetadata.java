package com.soltevo.carole_samaha;

/**
 * A live stream's status as its server reports it: online or not (streamStatus != 0), the
 * listener counts, the bitrate in kbit/s and the song playing. {@link #empty()} is the one
 * instance for "no status".
 */
final class TrackMetadata {
    /**
     * empty() always returns this single shared object.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * 0 means the stream is offline.
     */
    final int streamStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int streamStatus, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
