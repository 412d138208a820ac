package co.renvarel.microservice.channel;

import co.renvarel.microservice.api.EventContext;

/**
 * One event read from an inbound channel: its data and its context.
 */
public class ChannelEvent {

  private final byte[] data;
  private final EventContext eventContext;

  public ChannelEvent(byte[] data, EventContext eventContext) {
    this.data = data;
    this.eventContext = eventContext;
  }

  public byte[] getData() {
    return data;
  }

  public EventContext getEventContext() {
    return eventContext;
  }
}
