// Stand-in for the outside WebSocket server that the channels talk to: it listens on localhost and
// relays every text message it receives to every other connected client. Jetty does the protocol.
package websocketserver;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Usage: WebSocketRelayServer PORT [KEYSTORE_PATH KEYSTORE_PASSWORD]. With a keystore it serves
 * wss, else ws.
 */
public class WebSocketRelayServer {

  private final Set<Session> sessions = new CopyOnWriteArraySet<>();
  private final Server server = new Server();

  public WebSocketRelayServer(int port, String keystorePath, String keystorePassword) {
    ServerConnector connector;
    if (keystorePath == null) {
      connector = new ServerConnector(server);
    } else {
      SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
      sslContextFactory.setKeyStorePath(keystorePath);
      sslContextFactory.setKeyStorePassword(keystorePassword);
      connector = new ServerConnector(server, sslContextFactory);
    }
    connector.setHost("localhost");
    connector.setPort(port);
    server.addConnector(connector);
    server.setHandler(new WebSocketHandler() {
      @Override
      public void configure(WebSocketServletFactory factory) {
        factory.setCreator((request, response) -> new Relay());
      }
    });
  }

  public void start() throws Exception {
    server.start();
  }

  public void stop() throws Exception {
    server.stop();
  }

  public int getPort() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public int getClientCount() {
    return sessions.size();
  }

  /**
   * One per connection.
   */
  @WebSocket
  public class Relay {

    @OnWebSocketConnect
    public void onConnect(Session session) {
      sessions.add(session);
    }

    @OnWebSocketClose
    public void onClose(Session session, int statusCode, String reason) {
      sessions.remove(session);
    }

    @OnWebSocketMessage
    public void onMessage(Session from, String message) {
      System.out.println("Relaying: " + message);
      for (Session session : sessions) {
        if (session != from) {
          session.getRemote().sendStringByFuture(message);
        }
      }
    }
  }

  public static void main(String[] args) throws Exception {
    WebSocketRelayServer relayServer = args.length > 2
      ? new WebSocketRelayServer(Integer.parseInt(args[0]), args[1], args[2])
      : new WebSocketRelayServer(Integer.parseInt(args[0]), null, null);
    relayServer.start();
    System.out.println("Relaying WebSocket messages on localhost:" + relayServer.getPort());
    relayServer.server.join();
  }
}
