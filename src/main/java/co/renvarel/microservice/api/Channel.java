package co.renvarel.microservice.api;

import java.util.Map;

/**
 * A channel as the framework configures it: the properties that its channel managers read.
 */
public class Channel {

  private final Map<String, String> properties;

  public Channel(Map<String, String> properties) {
    this.properties = properties;
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
