/*
 * Validates the configured WebSocket URI, then builds and starts a Jetty client that connects a
 * WebSocketChannel to the server. The manager and the channel share two queues: sendData fills
 * one, and the channel's send loop drains it to the server; the channel's onMessage fills the
 * other, which pollData exposes. configure is meant to run before initialize, but initialize
 * parses the URI itself if configure has not run. stop ends the channel's send loop first and then
 * stops the client.
 */
package co.renvarel.microservice.channel.websocket;

import co.renvarel.microservice.api.Channel;
import co.renvarel.microservice.channel.AbstractChannelManager;
import co.renvarel.microservice.channel.ChannelConfigureException;
import co.renvarel.microservice.channel.ChannelInitializationException;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A manager class that handles configuration, instantiation and clean up of WebSocket channels.
 *
 * Sub types of this class are used as inbound and outbound channel managers depending on the usage.
 * This class connects to the external WebSocket server using the connection string mentioned in the channel
 * configuration, and sends/receives the data in text format a.k.a string.
 *
 * There are other inbound/outbound channel managers that inherit from this class too.
 */
public abstract class WebSocketChannelManager extends AbstractChannelManager {

  private static final Logger LOG = LoggerFactory.getLogger(WebSocketChannelManager.class);
  /**
   * Keys looked up in the channel's property map on every call; each SSL key is optional, and when
   * one is absent its setter is skipped and the factory keeps its own default.
   */
  public static final String CONNECTION_STRING = "connection";
  public static final String SSL_KEYSTORE_FILE_PATH = "ssl-keystore-file-path";
  public static final String SSL_KEYSTORE_PASSWORD = "ssl-keystore-password";
  public static final String SSL_KEYSTORE_KEY_PASSWORD = "ssl-keystore-key-password";
  public static final String SSL_KEYSTORE_TYPE = "ssl-keystore-type";
  public static final String SSL_TRUSTSTORE_FILE_PATH = "ssl-truststore-file-path";
  public static final String SSL_TRUSTSTORE_PASSWORD = "ssl-truststore-password";
  public static final String SSL_TRUSTSTORE_TYPE = "ssl-truststore-type";

  /**
   * The constructor at 193 passes outboundData as the channel's input and inboundData as its
   * output, so these names are from this manager's side, not the channel's.
   */
  private final ConcurrentLinkedQueue<String> outboundData;
  private final ConcurrentLinkedQueue<String> inboundData;

  private URI websocketServerURI;
  /**
   * client and channel stay null until initialize runs, which is why stop checks both.
   */
  private WebSocketClient client;
  private WebSocketChannel channel;

  public WebSocketChannelManager(Channel channel) {
    super(channel);
    outboundData = new ConcurrentLinkedQueue<>();
    inboundData = new ConcurrentLinkedQueue<>();
  }

  @Override
  public void configure() throws ChannelConfigureException {
    // A missing key and an empty value are both rejected here, before any URI parsing.
    if (Strings.isNullOrEmpty(getConnectionString())) {
      throw new ChannelConfigureException("For WebSocket channel, 'connection' string should be provided.");
    }

    try {
      websocketServerURI = new URI(getConnectionString());
      String websocketScheme = websocketServerURI.getScheme();
      if (websocketScheme == null || !(websocketScheme.equals("ws") || websocketScheme.equals("wss"))) {
        throw new ChannelConfigureException(
          "For WebSocket channel, 'connection' string should have 'ws' or 'wss' scheme.");
      }
    } catch (URISyntaxException ex) {
      // Only parse errors are wrapped here; the scheme exception thrown inside the try is not a
      // URISyntaxException and propagates unchanged.
      throw new ChannelConfigureException("For WebSocket channel, 'connection' string should be a valid URI.", ex);
    }
  }

  @Override
  public void initialize() throws ChannelInitializationException {
    try {
      ClientUpgradeRequest request = new ClientUpgradeRequest();
      // The factory is built even for a plain "ws" URI.
      SslContextFactory sslContextFactory = new SslContextFactory();
      if (getSslKeystoreFilePath() != null) {
        sslContextFactory.setKeyStorePath(getSslKeystoreFilePath());
      }
      if (getSslKeystorePassword() != null) {
        sslContextFactory.setKeyStorePassword(getSslKeystorePassword());
      }
      if (getSslKeystoreKeyPassword() != null) {
        sslContextFactory.setKeyManagerPassword(getSslKeystoreKeyPassword());
      }
      // The keystore type is passed as a type name like the truststore's. An unknown type throws
      // when the client starts, and is wrapped below.
      if (getSslKeystoreType() != null) {
        sslContextFactory.setKeyStoreType(getSslKeystoreType());
      }
      if (getSslTrustStoreType() != null) {
        sslContextFactory.setTrustStoreType(getSslTrustStoreType());
      }
      if (getSslTrustStoreFilePath() != null) {
        sslContextFactory.setTrustStorePath(getSslTrustStoreFilePath());
      }
      if (getSslTrustStorePassword() != null) {
        sslContextFactory.setTrustStorePassword(getSslTrustStorePassword());
      }

      client = new WebSocketClient(sslContextFactory);
      channel = new WebSocketChannel(outboundData, inboundData);
      // Null only when configure was skipped; in that case the URI is parsed here without the
      // ws/wss scheme check.
      if (websocketServerURI == null) {
        websocketServerURI = new URI(getConnectionString());
      }

      // The client is started before connect; the returned Future is not awaited, so initialize
      // can return before the session opens, and sending starts only in the channel's onConnect.
      client.start();
      client.connect(channel, websocketServerURI, request);
    } catch (Exception ex) {
      // Any failure, including a bad URI, a bad store setting or a failed client start, surfaces
      // as one initialization exception.
      throw new ChannelInitializationException("Unable to initialize WebSocket Channel.", ex);
    }
  }

  @Override
  public void stop() {
    // Stopping the channel first ends its send loop and shuts down its executor before the client
    // closes the connection.
    if (channel != null) {
      channel.stop();
    }
    if (client != null) {
      try {
        client.stop();
      } catch (Exception e) {
        // A failed client stop is only logged, so stop never throws.
        LOG.warn("Couldn't stop the WebSocket client.", e);
      }
    }
  }

  protected String getConnectionString() {
    return getChannel().getProperties().get(CONNECTION_STRING);
  }

  @Nullable
  private String getSslKeystoreFilePath() {
    return getChannel().getProperties().get(SSL_KEYSTORE_FILE_PATH);
  }

  @Nullable
  private String getSslKeystorePassword() {
    return getChannel().getProperties().get(SSL_KEYSTORE_PASSWORD);
  }

  @Nullable
  private String getSslKeystoreKeyPassword() {
    return getChannel().getProperties().get(SSL_KEYSTORE_KEY_PASSWORD);
  }

  @Nullable
  private String getSslKeystoreType() {
    return getChannel().getProperties().get(SSL_KEYSTORE_TYPE);
  }

  @Nullable
  private String getSslTrustStoreType() {
    return getChannel().getProperties().get(SSL_TRUSTSTORE_TYPE);
  }

  @Nullable
  private String getSslTrustStoreFilePath() {
    return getChannel().getProperties().get(SSL_TRUSTSTORE_FILE_PATH);
  }

  @Nullable
  private String getSslTrustStorePassword() {
    return getChannel().getProperties().get(SSL_TRUSTSTORE_PASSWORD);
  }

  /**
   * Never blocks; data waits in the queue until a connected channel's send loop takes it, and it
   * accumulates if no connection is ever made.
   */
  protected void sendData(String data) {
    outboundData.add(data);
  }

  /**
   * Returns a live, weakly consistent iterator over the shared queue, so a caller's remove() takes
   * items out of the queue itself, as the inbound manager's poll does.
   */
  protected Iterator<String> pollData() {
    return inboundData.iterator();
  }
}
