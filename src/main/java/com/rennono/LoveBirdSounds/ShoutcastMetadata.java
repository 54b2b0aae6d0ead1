package com.rennono.LoveBirdSounds;

/**
 * The status of a SHOUTcast stream, as its server's /7.html page gives it.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * @return the title of the song now playing, "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * @return the one shared instance that stands for "no metadata".
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the 7.html body "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle", with or without the markup around it. The song title
     * keeps any commas of its own.
     *
     * @return the metadata, or null when the body is not in that form.
     */
    public static ShoutcastMetadata parse(String body) {
        if (body == null) {
            return null;
        }
        // The page wraps the line in markup (html, meta, body), which is dropped.
        String text = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
