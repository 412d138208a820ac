package co.renvarel.microservice.channel;

import java.util.List;

/**
 * A channel manager that the framework publishes data to.
 */
public interface OutboundChannelManager {

  void publish(byte[] data) throws Exception;

  void publish(List<byte[]> data) throws Exception;
}
