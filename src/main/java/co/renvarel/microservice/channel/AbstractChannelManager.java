package co.renvarel.microservice.channel;

import co.renvarel.microservice.api.Channel;

/**
 * Base of every channel manager. The framework creates one on a channel, then configures,
 * initializes and at the end stops it.
 */
public abstract class AbstractChannelManager {

  private final Channel channel;

  public AbstractChannelManager(Channel channel) {
    this.channel = channel;
  }

  public Channel getChannel() {
    return channel;
  }

  /**
   * Checks the channel's properties.
   */
  public abstract void configure() throws ChannelConfigureException;

  /**
   * Opens what the channel needs, after configure().
   */
  public abstract void initialize() throws ChannelInitializationException;

  public abstract void stop();
}
