/*
 * Holds one list entry's fixed data and its mutable play state, which the list reads through the
 * getters.
 */
package daltavik.guideforjiosavan.musicsavan.Activity;

/**
 * One bundled ring as the list shows it: file name with ".mp3", raw resource id, length in
 * minutes and seconds, image name, and whether its preview is playing.
 */
public class MyRing {

    private final String name;
    private final int id;
    private final String time;
    private final String image;
    /**
     * Starts false; only setPlaying changes it, so the entry does not itself know whether a player
     * is running.
     */
    private boolean playing;

    public MyRing(String name, int id, String time, String image) {
        this.name = name;
        this.id = id;
        this.time = time;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
