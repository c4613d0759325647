// Stand-in for the web leaderboard that the game uses: keeps the best score per name and answers the board,
// best first, top ten, as name|score|seconds|text rows, to /lb/KEY/add-pipe/NAME/SCORE/SECONDS/TEXT and /lb/KEY/pipe.
// Start: java stubs/host/board/BoardServer.java PORT
package board;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardServer {
    private final Map<String, String[]> best = new HashMap<>();
    private final HttpServer server;

    public BoardServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lb/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int status = 200;
        if (parts.length == 8 && parts[3].equals("add-pipe")) add(new String[] {parts[4], parts[5], parts[6], parts[7]});
        else if (parts.length != 4 || !parts[3].equals("pipe")) status = 404;
        byte[] body = (status == 200 ? board() : "not found\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void add(String[] row) {
        String[] old = best.get(row[0]);
        if (old == null || Integer.parseInt(old[1]) < Integer.parseInt(row[1])) best.put(row[0], row);
    }

    /** The board: best first, top ten, a name|score|seconds|text row each. */
    public synchronized String board() {
        List<String[]> rows = new ArrayList<>(best.values());
        rows.sort(Comparator.comparingInt((String[] row) -> Integer.parseInt(row[1])).reversed());
        StringBuilder board = new StringBuilder();
        for (String[] row : rows.subList(0, Math.min(10, rows.size())))
            board.append(String.join("|", row)).append('\n');
        return board.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = new BoardServer(Integer.parseInt(args[0])).port();
        System.out.println("board stand-in on 127.0.0.1:" + port);
    }
}
