/*
 * Names the three states that stream playback can be in.
 */
package com.evtazo.jewishmusicstream.helper;

public enum PlaybackState {
    Stopped,
    Playing,
    Faulted
}
