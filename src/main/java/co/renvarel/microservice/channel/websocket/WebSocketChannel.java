package co.renvarel.microservice.channel.websocket;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.twill.common.Threads;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that is used to connect and communicate with WebSocket server.
 *
 * This class uses a queue that clients pass to this function, and will use this queue to send data.
 * Similarly, there is another queue passed by the clients to this function, that this class will use
 * to store any incoming data. The client can take care of the data on the incoming queue as it is willing to.
 */
@WebSocket
public class WebSocketChannel {

  private static final Logger LOG = LoggerFactory.getLogger(WebSocketChannel.class);
  /**
   * Each channel's own, so onClose or stop() ends the send loop of this WebSocketChannel alone.
   */
  private volatile boolean stopped;
  private final ConcurrentLinkedQueue<String> input;
  private final ConcurrentLinkedQueue<String> output;
  private final ExecutorService executorService;

  /**
   * input holds text to send to the server and output collects text received from it. Both queues
   * are created and owned by the caller.
   */
  WebSocketChannel(ConcurrentLinkedQueue<String> input, ConcurrentLinkedQueue<String> output) {
    this.input = input;
    this.output = output;
    this.executorService = Executors.newSingleThreadExecutor(
      Threads.createDaemonThreadFactory("WebSocket-Channel-Emitter-%d"));
  }

  @OnWebSocketMessage
  public void onMessage(String message) {
    output.add(message);
  }

  @OnWebSocketConnect
  public void onConnect(final Session session) {
    LOG.info("Connected to WebSocket Server '{}'.", session.getRemoteAddress());
    // One daemon thread sends, so messages go out one at a time in queue order. Each send waits up
    // to 5 seconds.
    executorService.submit(new Runnable() {

      // Only the first send failure is logged at warn level, and later ones go to trace. A message
      // whose send fails is dropped, not put back on the queue.
      boolean isExceptionLogged;

      @Override
      public void run() {
        while (!stopped) {
          if (!input.isEmpty()) {
            String data = input.poll();
            try {
              session.getRemote().sendStringByFuture(data).get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
              if (isExceptionLogged) {
                LOG.trace("Exception while trying to send data to WebSocket server.", e);
                continue;
              }
              LOG.warn("Exception while trying to send data to WebSocket server.", e);
              isExceptionLogged = true;
            }
          }
        }
      }
    });
  }

  @OnWebSocketClose
  public void onClose(int statusCode, String reason) {
    // This ends the send loop, but only stop() shuts down the executor.
    stopped = true;
    LOG.info("Closing WebSocket connection. Status Code : {} Reason : {}", statusCode, reason);
  }

  public void stop() {
    stopped = true;
    executorService.shutdown();
  }
}
