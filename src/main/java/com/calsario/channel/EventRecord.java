/*
 * Mutable holder for one EventTable row, filled column by column in EventStore.queryEvents.
 * contentLength adds the character lengths of key and value, counting null as zero; for example,
 * key "D1" and value "abc" give 5.
 */
package com.calsario.channel;

class EventRecord {
    private String key;
    private int id;
    private int eventType;
    private String value;
    private long date;
    private long time; // must send time
    /**
     * Send network requirement stored by insertEvent.
     */
    private int net;
    /**
     * Network type captured when the event was inserted.
     */
    private int eventNet;

    public int contentLength() {
        int size = 0;
        if (key != null) {
            size += key.length();
        }
        if (value != null) {
            size += value.length();
        }
        return size;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setNet(int net) {
        this.net = net;
    }

    public int getEventNet() {
        return eventNet;
    }

    public void setEventNet(int eventNet) {
        this.eventNet = eventNet;
    }
}
