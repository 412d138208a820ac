package co.renvarel.microservice.channel;

import co.renvarel.cdap.api.dataset.lib.CloseableIterator;

/**
 * A channel manager that the framework polls for events.
 */
public interface InboundChannelManager {

  /**
   * Returns at most maxFetchSize events from the given offset.
   */
  CloseableIterator<ChannelEvent> poll(String offset, int maxFetchSize) throws Exception;

  /**
   * Tells the channel that the event with this id has been handled.
   */
  void acknowledge(String messageId);
}
