package co.renvarel.microservice.channel.websocket;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.microservice.api.Channel;
import co.renvarel.microservice.channel.OutboundChannelManager;

import java.util.List;

/**
 * A outbound channel manager for WebSocket implementation.
 *
 * This channel manager just extends from the WebSocketChannelManager and adds the functionality
 * to write to the {@link OutboundChannelManager#publish(List)} call.
 */
public class WebSocketOutboundChannelManager extends WebSocketChannelManager implements OutboundChannelManager {

  public WebSocketOutboundChannelManager(Channel channel) {
    super(channel);
  }

  /**
   * This returns once the data is queued, so send failures never surface here.
   */
  @Override
  public void publish(byte[] data) throws Exception {
    sendData(Bytes.toString(data));
  }

  @Override
  public void publish(List<byte[]> data) throws Exception {
    // Entries are queued in list order, and each goes out as a separate text message.
    for (byte[] dataBytes : data) {
      sendData(Bytes.toString(dataBytes));
    }
  }
}
