package jp.syronor.market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Syronor market's server (a billing server that cannot be had here), on the
 * loopback address. It holds the item catalogue its caller gives, serves the item list, the
 * payment page and the payment check. The payment page changes nothing: a purchase ID stays
 * unpaid until a test's own call to markPaid.
 */
public class MarketServer {
	private final HttpServer server;
	// item code -> {price, point}
	private final Map<String, int[]> items = new LinkedHashMap<String, int[]>();
	// purchase ID -> item codes paid, in order; a dl response is how many were delivered
	private final Map<String, List<String>> paid = new HashMap<String, List<String>>();
	private String error;

	public MarketServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
				byte[] body = answer.getBytes("UTF-8");
				exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public synchronized void addItem(String itemCode, int price, int point) {
		items.put(itemCode, new int[] { price, point });
	}

	public synchronized void markPaid(String purchaseId, String itemCode) {
		if (!paid.containsKey(purchaseId)) {
			paid.put(purchaseId, new ArrayList<String>());
		}
		paid.get(purchaseId).add(itemCode);
	}

	/** Every answer from now on is this error code (SUSPENSION, ERR1..ERR3, ACCESSERROR); null ends it. */
	public synchronized void setError(String errorCode) {
		error = errorCode;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String answer(String path, Map<String, String> query) {
		if (error != null) {
			return error + "\n";
		}
		StringBuilder sb = new StringBuilder();
		if (path.equals("/itemlist")) {
			sb.append("OK\n");
			for (Map.Entry<String, int[]> item : items.entrySet()) {
				sb.append(item.getKey()).append(',').append(item.getValue()[0]).append(',').append(item.getValue()[1]).append('\n');
			}
		} else if (path.equals("/pay")) {
			sb.append("<html><body>Payment for ").append(query.get("item")).append("</body></html>");
		} else if (path.equals("/dkcd")) {
			sb.append("Download code: ").append(Integer.toHexString((query.get("pid") + query.get("item")).hashCode()));
		} else if (path.equals("/payinfo")) {
			List<String> codes = paid.containsKey(query.get("pid")) ? paid.get(query.get("pid")) : new ArrayList<String>();
			String dl = query.get("dl");
			int from = dl == null || dl.isEmpty() ? 0 : Integer.parseInt(dl);
			if (from >= codes.size()) {
				return "NOTPAY\n";
			}
			int points = 0;
			StringBuilder owned = new StringBuilder();
			StringBuilder urls = new StringBuilder();
			for (String code : codes.subList(from, codes.size())) {
				int point = items.get(code)[1];
				points += point;
				if (point == 0) {
					owned.append(owned.length() == 0 ? "" : ",").append(code);
					urls.append(urls.length() == 0 ? "" : ",").append("http://localhost:")
						.append(server.getAddress().getPort()).append("/dkcd?pid=").append(query.get("pid")).append("&item=").append(code);
				}
			}
			sb.append("OK\n").append(codes.size()).append('\n').append(points).append('\n').append(owned).append('\n').append(urls).append('\n');
		}
		return sb.toString();
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return query;
	}
}
