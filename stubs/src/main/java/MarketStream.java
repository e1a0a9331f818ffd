// Stand-in for the exchange's market stream, which these machines can't reach. It serves
// /ws/<symbol>@aggTrade on this machine and sends each client the trades of a file, one per
// interval, as aggregate-trade events, starting again from the first after the last.
// Arguments: port, trades file (price and quantity a line), interval in milliseconds.

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketStream extends WebSocketServer {
    private static final Pattern PATH = Pattern.compile("/ws/(\\w+)@aggTrade");

    private final List<String[]> trades;
    private final long interval;
    private final AtomicLong tradeId = new AtomicLong();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public MarketStream(int port, List<String[]> trades, long interval) {
        super(new InetSocketAddress("localhost", port));
        this.trades = trades;
        this.interval = interval;
    }

    public static void main(String[] args) throws Exception {
        List<String[]> trades = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (!line.isBlank()) {
                trades.add(line.trim().split("\\s+"));
            }
        }
        new MarketStream(Integer.parseInt(args[0]), trades, Long.parseLong(args[2])).run();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Matcher path = PATH.matcher(handshake.getResourceDescriptor());
        if (!path.matches()) {
            conn.close(1008, "unknown stream " + handshake.getResourceDescriptor());
            return;
        }
        String symbol = path.group(1).toUpperCase();
        int[] next = {0};
        // sends this client's next trade each interval, from the first line on
        conn.setAttachment(timer.scheduleAtFixedRate(() -> {
            String[] trade = trades.get(next[0]++ % trades.size());
            long now = System.currentTimeMillis();
            conn.send(new JSONObject().put("e", "aggTrade").put("E", now).put("s", symbol)
                    .put("a", tradeId.incrementAndGet()).put("p", trade[0]).put("q", trade[1])
                    .put("T", now).toString());
        }, 0, interval, TimeUnit.MILLISECONDS));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        ScheduledFuture<?> sending = conn.getAttachment();
        if (sending != null) {
            sending.cancel(false);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("market stream stand-in on " + getAddress());
    }
}
