/*
 * Plain mutable record for one video as parsed from API replies, together with its episodes. List
 * replies fill id through last, and fetchDetail fills the descriptive fields and episodes.
 */
package com.cydanix.app;

import java.util.ArrayList;

public class VideoItem {
    public String id;
    public String tid;
    public String name;
    public String type;
    public String pic;
    public String note;
    public String last;
    public String actor;
    public String director;
    public String des;
    public String year;
    public String area;
    public String lang;
    public String dl;
    /**
     * Starts empty, so episodes can be added without a null check.
     */
    public ArrayList<Episode> episodes = new ArrayList<Episode>();

    /**
     * One playable episode, holding a display name, a URL and a flag.
     */
    public static class Episode {
        public String name;
        public String url;
        public String flag;

        public Episode(String n, String u, String f) {
            name = n;
            url = u;
            flag = f;
        }
    }
}
