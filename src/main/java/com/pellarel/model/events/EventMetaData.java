package com.pellarel.model.events;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Define metadata attached to the top of all events. This data lets consumers handle different type of
 * messages
 */
@SuppressWarnings("UnusedDeclaration")
public class EventMetaData implements Serializable {

    /**
     * Left at 0 by the empty constructor until set, as happens when JSON is read.
     */
    long created;
    DataEventType type;
    int ver;

    /**
     * Empty constractor
     */
    public EventMetaData() {
    }

    /**
     * Build meta data object. created filed is automaticallly set to now (UTC)
     *
     * @param type event type
     * @param ver  event verion number
     */
    public EventMetaData(DataEventType type, int ver) {
        // Time of construction in epoch milliseconds; the UTC zone does not change this number,
        // only how it would be shown.
        this.created = new DateTime(DateTimeZone.UTC).toDate().getTime();
        this.type = type;
        this.ver = ver;
    }

    @Override
    public String toString() {
        return "EventMetaData{" +
                "created=" + created +
                ", type=" + type +
                ", ver=" + ver +
                '}';
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public DataEventType getType() {
        return type;
    }

    public void setType(DataEventType type) {
        this.type = type;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }
}
