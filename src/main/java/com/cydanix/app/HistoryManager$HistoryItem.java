package com.cydanix.app;

    /**
     * A plain holder for one history entry. time is a long, and its unit is set by whoever writes
     * it.
     */
    public class HistoryManager$HistoryItem {
        public String id, name, pic, episode, url;
        public long time;
    }
