/*
 * Stand-in for libVLC's IMedia that decodes nothing: it only declares the release call and the
 * track types callers read; the stand-in never produces any track.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {

    void release();

    /** Common part of an elementary stream description. */
    abstract class Track {
        /** Codec four-character code, first letter in the low byte. */
        public final int fourcc;

        Track(int fourcc) {
            this.fourcc = fourcc;
        }
    }

    class AudioTrack extends Track {
        public final int channels;
        public final int rate;

        AudioTrack(int fourcc, int channels, int rate) {
            super(fourcc);
            this.channels = channels;
            this.rate = rate;
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        /** 5 and 6 mean the picture is turned a quarter turn. */
        public final int orientation;

        VideoTrack(int fourcc, int width, int height, int sarNum, int sarDen, int orientation) {
            super(fourcc);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }
}
