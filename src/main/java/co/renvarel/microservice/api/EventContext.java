package co.renvarel.microservice.api;

/**
 * Where an event came from: its channel and the id that acknowledges it.
 */
public class EventContext {

  private final Channel channel;
  private final String messageId;

  public EventContext(Channel channel, String messageId) {
    this.channel = channel;
    this.messageId = messageId;
  }

  public String getMessageId() {
    return messageId;
  }
}
