/*
 * Holds one track's display details and links as public fields, with value-based equality and
 * hashing.
 */
package com.evtazo.jewishmusicstream.helper;

/**
 * Media item. equals and hashCode cover every field, including the mutable buyCdUrl and websiteUrl.
 */
public class Track {
    public final String artist;
    public final String title;
    public final String album;
    public final boolean requested;

    /**
     * These two fields can change after construction and they feed hashCode, so they must not be
     * altered while the Track sits in a hash-based collection.
     */
    public String buyCdUrl;
    public String websiteUrl;
    public final String picture;

    public Track(String artist, String title, String album, boolean requested, String buyCdUrl, String websiteUrl, String picture) {
        this.artist = artist;
        this.title = title;
        this.album = album;
        this.requested = requested;
        this.buyCdUrl = buyCdUrl;
        this.websiteUrl = websiteUrl;
        this.picture = picture;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain Track, which keeps
        // equality symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        Track track = (Track) o;

        // Each nullable field matches when both sides are null or when String.equals holds.
        if (requested != track.requested) return false;
        if (artist != null ? !artist.equals(track.artist) : track.artist != null)
            return false;
        if (title != null ? !title.equals(track.title) : track.title != null) return false;
        if (album != null ? !album.equals(track.album) : track.album != null) return false;
        if (buyCdUrl != null ? !buyCdUrl.equals(track.buyCdUrl) : track.buyCdUrl != null)
            return false;
        if (websiteUrl != null ? !websiteUrl.equals(track.websiteUrl) : track.websiteUrl != null) return false;
        return picture != null ? picture.equals(track.picture) : track.picture == null;
    }

    @Override
    public int hashCode() {
        // Folds the fields in order with multiplier 31. A null field adds 0, and requested adds 1
        // or 0. For example, with every string null and requested true, the running value is 1
        // after requested, then 31, 961 and finally 29791.
        int result = artist != null ? artist.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (album != null ? album.hashCode() : 0);
        result = 31 * result + (requested ? 1 : 0);
        result = 31 * result + (buyCdUrl != null ? buyCdUrl.hashCode() : 0);
        result = 31 * result + (websiteUrl != null ? websiteUrl.hashCode() : 0);
        result = 31 * result + (picture != null ? picture.hashCode() : 0);
        return result;
    }
}
