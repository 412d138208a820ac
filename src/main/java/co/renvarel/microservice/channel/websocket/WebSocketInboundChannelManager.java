package co.renvarel.microservice.channel.websocket;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.lib.CloseableIterator;
import co.renvarel.microservice.api.Channel;
import co.renvarel.microservice.api.EventContext;
import co.renvarel.microservice.channel.ChannelEvent;
import co.renvarel.microservice.channel.InboundChannelManager;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A inbound channel manager for WebSocket implementation.
 *
 * This channel manager just extends from the WebSocketChannelManager and adds the functionality
 * to read from the {@link InboundChannelManager#poll(String, int)} call.
 */
public class WebSocketInboundChannelManager extends WebSocketChannelManager implements InboundChannelManager {

  public WebSocketInboundChannelManager(Channel channel) {
    super(channel);
  }

  /**
   * The offset is ignored. At most maxFetchSize messages are returned, each removed from the queue
   * as it is read. With 3 queued and maxFetchSize 2, two events come back and one waits for the
   * next poll. A value of zero or less gives an empty iterator.
   */
  @Override
  public CloseableIterator<ChannelEvent> poll(String offset, final int maxFetchSize) throws Exception {
    final Iterator<String> dataIterator = pollData();
    // The anonymous class needs a mutable counter, which a captured local int cannot be.
    final AtomicInteger maxSize = new AtomicInteger(maxFetchSize);

    return new CloseableIterator<ChannelEvent>() {
      @Override
      public void close() {
        // Nothing to do.
      }

      @Override
      public boolean hasNext() {
        return dataIterator.hasNext() && maxSize.get() > 0;
      }

      @Override
      public ChannelEvent next() {
        // When exhausted, next() returns null instead of throwing NoSuchElementException.
        if (!dataIterator.hasNext() || maxSize.get() <= 0) {
          return null;
        }
        maxSize.decrementAndGet();
        String data = dataIterator.next();
        dataIterator.remove();
        // Every event carries the fixed id "dummy", since acknowledge() does nothing with ids.
        return new ChannelEvent(Bytes.toBytes(data), new EventContext(getChannel(), "dummy"));
      }

      @Override
      public void remove() {
        // Nothing to do.
      }
    };
  }

  @Override
  public void acknowledge(String messageId) {
    // Nothing to do
  }
}
