package co.renvarel.microservice.channel;

/**
 * Thrown when a channel's properties are missing or not valid.
 */
public class ChannelConfigureException extends Exception {

  public ChannelConfigureException(String message) {
    super(message);
  }

  public ChannelConfigureException(String message, Throwable cause) {
    super(message, cause);
  }
}
