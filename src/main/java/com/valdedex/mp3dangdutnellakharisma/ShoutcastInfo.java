/*
 * Holds the numbers and title of one status line; parse() turns /7.html text into an instance and
 * returns null for anything else. title defaults to "", so getTitle() on empty() gives "" rather
 * than null.
 */
package com.valdedex.mp3dangdutnellakharisma;

/**
 * What a Shoutcast server's /7.html line tells of its stream ("current listeners, status, peak,
 * max, unique listeners, bitrate, song title"), or a track's own tags. empty() is one shared
 * instance that stands for no information.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String title = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Parses the body of /7.html; null when it is not such a line.
     */
    static ShoutcastInfo parse(String html) {
        // Strips the tags, so "<html><body>12,1,40,500,30,128,Artist - Song, Live</body></html>"
        // becomes the bare comma list.
        String line = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: the example splits into six numbers and
        // "Artist - Song, Live".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.title = fields[6].trim();
        return info;
    }
}
