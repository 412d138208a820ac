/*
 * Runs both channel managers on one channel outside the framework. The main thread publishes
 * standard input, while a second thread polls, prints and acknowledges what comes back. Both
 * managers are configured before either is initialized, and a failure in any of those four calls
 * stops both managers and ends main. At end of input the main thread waits a second, then
 * interrupts and joins the poller, and only then stops the outbound and inbound managers.
 */
package co.renvarel.microservice.channel.websocket.example;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.lib.CloseableIterator;
import co.renvarel.microservice.api.Channel;
import co.renvarel.microservice.channel.ChannelConfigureException;
import co.renvarel.microservice.channel.ChannelEvent;
import co.renvarel.microservice.channel.ChannelInitializationException;
import co.renvarel.microservice.channel.websocket.WebSocketInboundChannelManager;
import co.renvarel.microservice.channel.websocket.WebSocketOutboundChannelManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the hosting framework's part: builds a channel from key=value arguments, for example
 * connection=ws://localhost:8025/, then publishes each line of standard input through an outbound
 * manager and prints each event that it polls from an inbound manager on the same channel.
 */
public class WebSocketChannelExample {

  public static void main(String[] args) throws Exception {
    Map<String, String> properties = new HashMap<>();
    for (String arg : args) {
      int equals = arg.indexOf('=');
      // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c", and a repeated
      // key keeps its last value. An argument without '=' makes indexOf return -1, so substring(0,
      // -1) throws StringIndexOutOfBoundsException before any manager exists.
      properties.put(arg.substring(0, equals), arg.substring(equals + 1));
    }
    Channel channel = new Channel(properties);
    final WebSocketOutboundChannelManager outbound = new WebSocketOutboundChannelManager(channel);
    final WebSocketInboundChannelManager inbound = new WebSocketInboundChannelManager(channel);
    try {
      outbound.configure();
      inbound.configure();
      inbound.initialize();
      outbound.initialize();
    } catch (ChannelConfigureException | ChannelInitializationException e) {
      // Prints the cause's toString after the message only when there is a cause; for example, a
      // ChannelConfigureException built with only a message prints just that message.
      System.err.println(e.getMessage() + (e.getCause() == null ? "" : " " + e.getCause()));
      // Both managers are stopped here even when the failure came before one of them was
      // initialized.
      inbound.stop();
      outbound.stop();
      return;
    }

    Thread poller = new Thread(() -> {
      try {
        while (true) {
          // A null offset and a limit of 100 events per poll; whatever is left over comes on a
          // later round.
          CloseableIterator<ChannelEvent> events = inbound.poll(null, 100);
          while (events.hasNext()) {
            ChannelEvent event = events.next();
            System.out.println("Polled: " + Bytes.toString(event.getData()));
            // Each event is acknowledged by its message id only after it has been printed.
            inbound.acknowledge(event.getEventContext().getMessageId());
          }
          events.close();
          // An interrupt that lands while poll is running only sets the thread's interrupt flag;
          // this sleep then throws InterruptedException at once, so the loop still ends within one
          // round.
          Thread.sleep(100);
        }
      } catch (InterruptedException e) {
        // End of input.
      } catch (Exception e) {
        // Any other failure ends the thread, and polling stops for the rest of the run.
        e.printStackTrace();
      }
    });
    poller.start();

    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      // readLine strips the line terminator, so each published message is exactly the line's text
      // in UTF-8.
      outbound.publish(Bytes.toBytes(line));
    }
    // Gives the last lines time to come back.
    Thread.sleep(1000);
    // join makes sure the poller has finished before the managers it uses are stopped.
    poller.interrupt();
    poller.join();
    outbound.stop();
    inbound.stop();
    System.out.println("Stopped both channel managers.");
  }
}
