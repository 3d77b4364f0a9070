/*
 * Stand-in for the game's online score server (the real one is not rebuilt). It takes the POST
 * that ScoreSubmitter sends, keeps the submitted entries for as long as it runs and answers in the
 * form Bowling.handleResponse reads. Run: java stubs/ScoreServer.java PORT (on localhost).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	/** the same placeholder key that ScoreSubmitter masks the request with */
	static final byte[] KEY = "PAYLOAD_KEY_PLACEHOLDER".getBytes();

	/** each entry: name, score and the "ep-" statistics, best first */
	static final List<Object[]> entries = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
		System.out.println("score server on port " + args[0]);
	}

	static void handle(HttpExchange exchange) throws java.io.IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] reply;
		try {
			reply = answer(body);
		} catch (Exception ex) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(0);
			out.writeInt(-1);
			out.writeInt(1);
			out.writeUTF("Bad request: " + ex);
			reply = bytes.toByteArray();
		}
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	static synchronized byte[] answer(byte[] body) throws Exception {
		ByteArrayInputStream stream = new ByteArrayInputStream(body);
		DataInputStream in = new DataInputStream(stream);
		int gameId = in.readInt();
		in.readUTF();
		in.readUTF();
		for (int i = body.length - stream.available(); i < body.length; i++) {
			body[i] ^= KEY[i % KEY.length];
		}
		Map<String, String> params = new LinkedHashMap<>();
		while (stream.available() > 0) {
			params.put(in.readUTF(), in.readUTF());
		}
		int rank = -1;
		if (gameId == 1 || gameId == 101) {
			Map<String, String> stats = new LinkedHashMap<>();
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getKey().startsWith("ep-")) {
					stats.put(p.getKey().substring(3), p.getValue());
				}
			}
			int score = Integer.parseInt(params.get("score"));
			int at = 0;
			while (at < entries.size() && (Integer) entries.get(at)[1] >= score) {
				at++;
			}
			entries.add(at, new Object[] { params.get("playerName"), score, stats });
			rank = at + 1;
		} else if (gameId != 2) {
			throw new EOFException("unknown game id " + gameId);
		}
		boolean detailed = "yes".equals(params.get("ap-detailedResponse"));
		int count = Math.min(entries.size(), Integer.parseInt(params.getOrDefault("ap-numReturnedScores", "5")));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(Long.parseLong(params.get("requestId")));
		out.writeInt(detailed ? 2 : 1);
		out.writeInt(rank);
		out.writeUTF("");
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			Object[] e = entries.get(i);
			out.writeUTF((String) e[0]);
			out.writeUTF("" + e[1]);
			if (detailed) {
				@SuppressWarnings("unchecked")
				Map<String, String> stats = (Map<String, String>) e[2];
				out.writeInt(stats.size());
				for (Map.Entry<String, String> s : stats.entrySet()) {
					out.writeUTF(s.getKey());
					out.writeUTF(s.getValue());
				}
			}
		}
		out.writeUTF(entries.size() + " scores\n");
		return bytes.toByteArray();
	}
}
