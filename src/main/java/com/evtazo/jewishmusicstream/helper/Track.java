package com.evtazo.jewishmusicstream.helper;

/**
 * Media item. equals and hashCode cover every field, including the mutable artworkUrl and album.
 */
public class Track {
    public final String streamUrl;
    public final String title;
    public final String artist;
    public final boolean live;

    /**
     * These fields can change after construction. Changing them on a Track stored in a hash set or
     * map strands it there.
     */
    public String artworkUrl;
    public String album;
    public final String id;

    public Track(String streamUrl, String title, String artist, boolean live, String artworkUrl, String album, String track) {
        this.streamUrl = streamUrl;
        this.title = title;
        this.artist = artist;
        this.live = live;
        this.artworkUrl = artworkUrl;
        this.album = album;
        // The last constructor argument becomes the id.
        this.id = track;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Track track = (Track) o;

        if (live != track.live) return false;
        if (streamUrl != null ? !streamUrl.equals(track.streamUrl) : track.streamUrl != null)
            return false;
        if (title != null ? !title.equals(track.title) : track.title != null) return false;
        if (artist != null ? !artist.equals(track.artist) : track.artist != null) return false;
        if (artworkUrl != null ? !artworkUrl.equals(track.artworkUrl) : track.artworkUrl != null)
            return false;
        if (album != null ? !album.equals(track.album) : track.album != null) return false;
        return id != null ? id.equals(track.id) : track.id == null;
    }

    @Override
    public int hashCode() {
        int result = streamUrl != null ? streamUrl.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (artist != null ? artist.hashCode() : 0);
        result = 31 * result + (live ? 1 : 0);
        result = 31 * result + (artworkUrl != null ? artworkUrl.hashCode() : 0);
        result = 31 * result + (album != null ? album.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
