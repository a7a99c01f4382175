/*
 * Identifies a data stream by an event UUID, an optional race UUID and an int type code, and moves
 * that triple to and from ByteBuffers. toBuffer always writes both UUIDs, while toBufferTrim
 * leaves out a missing race, so a reader has to pick the matching ByteBuffer constructor. After
 * toBuffer that is the one-argument form. After toBufferTrim it is the boolean form, with hasRace
 * set as the writer's hasRace() was. All fields are final, and equals, hashCode and compareTo each
 * take event, race and type in that order, so instances work as hash and sort keys.
 */
package com.cydanex.dataflow.protocol;

import com.cydanex.dataflow.data.DataTypes;
import com.cydanex.dataflow.data.EventRace;
import com.cydanex.protocol.Helpers;
import com.cydanex.utils.Comparators;

import java.nio.ByteBuffer;
import java.util.UUID;

public class TypeDescriptor implements Comparable<TypeDescriptor> {

    /**
     * Sized as two 128-bit UUIDs plus a four-byte int, the three fields toBuffer writes.
     */
    public static final int size = 36;

    private final UUID event;
    private final UUID race;
    private final int type;

    public TypeDescriptor(UUID event, UUID race, int type) {
        this.event = event;
        this.race = race;
        this.type = type;
    }

    public TypeDescriptor(EventRace eventRace, int type) {
        this(eventRace.event(), eventRace.race(), type);
    }
    
    public TypeDescriptor(UUID event, int type) {
        this(event, null, type);
    }

    public TypeDescriptor(ByteBuffer buffer) {
        event = Helpers.getUUID(buffer);
        race = Helpers.getUUID(buffer);
        type = buffer.getInt();
    }

    public TypeDescriptor(ByteBuffer buffer, boolean hasRace) {
        event = Helpers.getUUID(buffer);
        // A null race here means no race bytes were written, which is what toBufferTrim produces
        // when hasRace() was false.
        race = hasRace ? Helpers.getUUID(buffer) : null;
        type = buffer.getInt();
    }

    // Writes the race only when one is present
    public void toBufferTrim(ByteBuffer buffer) {
        Helpers.putUUID(buffer, event);
        if (hasRace()) {
            Helpers.putUUID(buffer, race);
        }
        buffer.putInt(type);
    }

    public void toBuffer(ByteBuffer buffer) {
        Helpers.putUUID(buffer, event);
        Helpers.putUUID(buffer, race);
        buffer.putInt(type);
    }

    public boolean hasRace() {
        return race != null;
    }

    public UUID getEvent() {
        return event;
    }

    public UUID getRace() {
        return race;
    }

    public EventRace getEventRace() {
        return new EventRace(event, race);
    }

    public int getType() {
        return type;
    }

    public String toString() {
        return race == null
                ? event + "|" + DataTypes.dataTypeToString(type)
                : event + "," + race + "|" + DataTypes.dataTypeToString(type);
    }

    public boolean equals(Object other) {
        if (other instanceof TypeDescriptor) {
            TypeDescriptor that = (TypeDescriptor) other;
            return type == that.type
                    && Comparators.equalObjects(event, that.event)
                    && Comparators.equalObjects(race, that.race);
        } else {
            return false;
        }
    }

    /**
     * Example: a null event and race with type 2 give 3, then 69, then 1587, then 23*1587+2 =
     * 36503.
     */
    public int hashCode() {
        int hash = 3;
        hash = 23 * hash + (this.event != null ? this.event.hashCode() : 0);
        hash = 23 * hash + (this.race != null ? this.race.hashCode() : 0);
        hash = 23 * hash + this.type;
        return hash;
    }

    public int compareTo(TypeDescriptor that) {
        int c = Comparators.compareUUIDs(this.event, that.event);
        if (c != 0) return c;
        c = Comparators.compareUUIDs(this.race, that.race);
        if (c != 0) return c;
        return this.type - that.type;
    }
}
