/*
 * Builds PKCS12 key and trust stores once per class. Each test then starts a WebSocketRelayServer
 * on a port the system picks and takes managers through configure and then initialize. Every
 * manager a test starts is kept in a list, so that stopAll stops it after the test, together with
 * the server. awaitClients waits on the server's session count, and receive collects polled
 * events. With these, the tests check connection validation, delivery order, fetch limits,
 * stopping and wss.
 */
package co.renvarel.microservice.channel.websocket;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.lib.CloseableIterator;
import co.renvarel.microservice.api.Channel;
import co.renvarel.microservice.channel.ChannelConfigureException;
import co.renvarel.microservice.channel.ChannelEvent;
import co.renvarel.microservice.channel.ChannelInitializationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import websocketserver.WebSocketRelayServer;

/**
 * Runs the channel managers as the framework does, against the stand-in relay server on a free
 * loopback port.
 */
public class WebSocketChannelManagerTest {

  /**
   * The folder is created before makeStores runs and is deleted after the last test, taking the
   * stores with it.
   */
  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();
  /**
   * Both paths are set once in makeStores and shared by every test.
   */
  private static String keystore;
  private static String truststore;

  /**
   * Holds every manager that start was given, including ones whose configure or initialize threw,
   * so that stopAll still stops them.
   */
  private final List<WebSocketChannelManager> managers = new ArrayList<>();
  private WebSocketRelayServer server;

  /**
   * Makes a keystore for localhost and a truststore that holds its certificate, with the keytool of
   * the JDK that runs the tests.
   */
  @BeforeClass
  public static void makeStores() throws Exception {
    keystore = new File(TMP.getRoot(), "localhost.p12").getPath();
    truststore = new File(TMP.getRoot(), "trust.p12").getPath();
    String certificate = new File(TMP.getRoot(), "localhost.crt").getPath();
    // Both CN and SAN name localhost, the host in the connection URL that startServer builds. The
    // certificate is self-signed and valid for two days.
    keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-validity", "2", "-keystore", keystore);
    keytool("-exportcert", "-alias", "localhost", "-keystore", keystore, "-file", certificate);
    // The truststore holds only the exported certificate, so a client that uses it trusts the
    // server's self-signed key.
    keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", certificate, "-keystore", truststore);
  }

  /**
   * Runs the keytool under java.home and appends the same store type and password, "secret", to
   * every call. That is why the tests pass "secret" for the store and key passwords alike. A
   * non-zero exit fails makeStores.
   */
  private static void keytool(String... args) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
    command.addAll(Arrays.asList(args));
    command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", "secret"));
    Assert.assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  @After
  public void stopAll() throws Exception {
    for (WebSocketChannelManager manager : managers) {
      manager.stop();
    }
    // server stays null in tests that never call startServer, such as
    // testConfigureChecksConnection.
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void testConfigureChecksConnection() throws Exception {
    // configure opens no connection, so both schemes are accepted here without a server running.
    new WebSocketOutboundChannelManager(channel("connection", "ws://localhost:8025/")).configure();
    new WebSocketInboundChannelManager(channel("connection", "wss://localhost:8025/")).configure();
    // Rejected values cover a missing value (null), an empty string, a non-WebSocket scheme and a
    // host containing a space.
    for (String connection : Arrays.asList(null, "", "http://localhost:8025/", "ws://bad host")) {
      try {
        new WebSocketOutboundChannelManager(channel("connection", connection)).configure();
        Assert.fail("Accepted connection " + connection);
      } catch (ChannelConfigureException expected) {
        // Expected.
      }
    }
  }

  @Test
  public void testPublishedDataIsPolledInOrder() throws Exception {
    Channel channel = startServer(null);
    WebSocketInboundChannelManager inbound = start(new WebSocketInboundChannelManager(channel));
    WebSocketOutboundChannelManager outbound = start(new WebSocketOutboundChannelManager(channel));
    // Waits until both managers are connected, because the relay forwards a message only to the
    // clients connected at that moment.
    awaitClients(2);
    outbound.publish(Bytes.toBytes("one"));
    outbound.publish(Arrays.asList(Bytes.toBytes("two"), Bytes.toBytes("three")));
    Thread.sleep(500);
    // A poll with maxFetchSize 0 must return nothing, even though three messages have had 500 ms
    // to arrive.
    Assert.assertFalse(inbound.poll(null, 0).hasNext());
    // Polls of at most two: the first leaves "three" for the next.
    Assert.assertEquals(Arrays.asList("one", "two", "three"), receive(inbound, 3, 2));
  }

  @Test
  public void testStop() throws Exception {
    Channel channel = startServer(null);
    // Stopping a manager that was never configured or initialized must not throw.
    new WebSocketOutboundChannelManager(channel).stop();
    WebSocketInboundChannelManager inbound = start(new WebSocketInboundChannelManager(channel));
    WebSocketOutboundChannelManager first = start(new WebSocketOutboundChannelManager(channel));
    awaitClients(2);
    first.publish(Bytes.toBytes("three"));
    Assert.assertEquals(Arrays.asList("three"), receive(inbound, 1, 10));
    first.stop();
    // After first stops, the server should count only the inbound client.
    awaitClients(1);

    // Stopping one channel leaves a newly made one sending.
    WebSocketOutboundChannelManager second = start(new WebSocketOutboundChannelManager(channel));
    awaitClients(2);
    second.publish(Bytes.toBytes("four"));
    Assert.assertEquals(Arrays.asList("four"), receive(inbound, 1, 10));
  }

  @Test
  public void testWssWithSslSettings() throws Exception {
    // A server started with a keystore serves wss, and the same channel map then gets the client's
    // truststore and keystore settings.
    Channel channel = startServer(keystore);
    channel.getProperties().put("ssl-truststore-file-path", truststore);
    channel.getProperties().put("ssl-truststore-password", "secret");
    channel.getProperties().put("ssl-truststore-type", "PKCS12");
    channel.getProperties().put("ssl-keystore-file-path", keystore);
    channel.getProperties().put("ssl-keystore-password", "secret");
    channel.getProperties().put("ssl-keystore-key-password", "secret");
    channel.getProperties().put("ssl-keystore-type", "PKCS12");
    WebSocketInboundChannelManager inbound = start(new WebSocketInboundChannelManager(channel));
    WebSocketOutboundChannelManager outbound = start(new WebSocketOutboundChannelManager(channel));
    awaitClients(2);
    outbound.publish(Bytes.toBytes("secure"));
    Assert.assertEquals(Arrays.asList("secure"), receive(inbound, 1, 10));

    // getProperties returns the map the channel holds, so this change reaches the next manager.
    // configure still passes, and initialize has to fail with ChannelInitializationException; a
    // ChannelConfigureException would escape the catch and fail the test.
    channel.getProperties().put("ssl-keystore-type", "NO-SUCH-TYPE");
    try {
      start(new WebSocketOutboundChannelManager(channel));
      Assert.fail("Initialized with an unknown keystore type");
    } catch (ChannelInitializationException expected) {
      // Expected.
    }
  }

  /**
   * Builds the channel on a mutable HashMap, so tests can add properties later; a null value is
   * accepted as a missing connection.
   */
  private static Channel channel(String key, String value) {
    Map<String, String> properties = new HashMap<>();
    properties.put(key, value);
    return new Channel(properties);
  }

  /**
   * Starts the relay server, on wss when a keystore is given, and returns a channel to it.
   */
  private Channel startServer(String keystorePath) throws Exception {
    // Port 0 lets the system choose a free port, and getPort reads the real one after start.
    server = new WebSocketRelayServer(0, keystorePath, "secret");
    server.start();
    String scheme = keystorePath == null ? "ws" : "wss";
    return channel("connection", scheme + "://localhost:" + server.getPort() + "/");
  }

  /**
   * The manager is recorded before configure, so stopAll also covers one that then throws.
   */
  private <T extends WebSocketChannelManager> T start(T manager) throws Exception {
    managers.add(manager);
    manager.configure();
    manager.initialize();
    return manager;
  }

  private void awaitClients(int count) throws InterruptedException {
    // At most 500 checks 20 ms apart, about 10 seconds, stopping early once the count matches; the
    // assertion then requires the count exactly.
    for (int i = 0; i < 500 && server.getClientCount() != count; i++) {
      Thread.sleep(20);
    }
    Assert.assertEquals(count, server.getClientCount());
  }

  /**
   * Polls until count events have come, or 10 seconds have passed, checking that no poll returns
   * more than maxFetchSize.
   */
  private static List<String> receive(WebSocketInboundChannelManager inbound, int count,
                                      int maxFetchSize) throws Exception {
    List<String> received = new ArrayList<>();
    // The loop ends once count events have arrived. A final poll can still push the list past
    // count, and callers compare it exactly. For count 3 and maxFetchSize 2, the first poll gives
    // "one" and "two" and the next gives "three".
    for (int i = 0; i < 500 && received.size() < count; i++) {
      CloseableIterator<ChannelEvent> events = inbound.poll(null, maxFetchSize);
      int polled = 0;
      while (events.hasNext()) {
        received.add(Bytes.toString(events.next().getData()));
        polled++;
      }
      events.close();
      Assert.assertTrue(polled <= maxFetchSize);
      Thread.sleep(20);
    }
    return received;
  }
}
