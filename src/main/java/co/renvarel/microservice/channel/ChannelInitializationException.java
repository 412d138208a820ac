package co.renvarel.microservice.channel;

/**
 * Thrown when a channel can't be initialized.
 */
public class ChannelInitializationException extends Exception {

  public ChannelInitializationException(String message, Throwable cause) {
    super(message, cause);
  }
}
