/*
 * Contract for loading, toggling and releasing a stream, with start and error reported through
 * PlaybackListener.
 */
package com.evtazo.jewishmusicstream.helper;

public interface StreamPlayer {

    void play(String url, PlaybackListener listener);

    void setPlaying(boolean playing);

    boolean isActive();

    void release();

    public interface PlaybackListener {

        void onStarted();

        void onError();
    }
}
