/*
 * Holds an event UUID and a race UUID as an immutable value that is written to and read from a
 * ByteBuffer in event-then-race order, and compares and hashes on both ids.
 */
package com.cydanex.dataflow.data;

import com.cydanex.protocol.Helpers;
import com.cydanex.utils.Comparators;

import java.nio.ByteBuffer;
import java.util.UUID;

public class EventRace {

  private final UUID eventId;
  private final UUID raceId;

  /**
   * Counted as two 128-bit UUIDs.
   */
  public static final int size = 32;

  public EventRace( UUID event, UUID race ) {
    eventId = event;
    raceId = race;
  }

  /**
   * Reads fields in the same order to_buffer writes them, event first and then race.
   */
  public EventRace( ByteBuffer buf) {
    eventId = Helpers.getUUID(buf);
    raceId = Helpers.getUUID(buf);
  }

  public void to_buffer( ByteBuffer buf ) {
    Helpers.putUUID(buf, eventId);
    Helpers.putUUID(buf, raceId);
  }

  public UUID event() { return eventId; }
  public UUID race() { return raceId; }

  @Override
  public String toString() {
    // A missing race prints as the event id alone.
    if ( raceId == null ) return eventId.toString();
    return eventId + "," + raceId;
  }

  @Override
  public boolean equals(Object o) {
    if ( o == null || !(o instanceof EventRace) ) return false;
    EventRace other = (EventRace)o;
    if ( !(Comparators.equalObjects(eventId, other.eventId) &&
        Comparators.equalObjects(raceId, other.raceId)) ) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // A null id adds 0, matching equality over nullable fields.
    hash = 83 * hash + (this.eventId != null ? this.eventId.hashCode() : 0);
    hash = 83 * hash + (this.raceId != null ? this.raceId.hashCode() : 0);
    return hash;
  }

}
