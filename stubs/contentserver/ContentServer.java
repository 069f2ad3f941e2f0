package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the app's content server (the real one can't be had here). Serves, on this machine:
 * POST /v6/api/streams (the project's streams for the posted location), POST /v6/api/streams/vector
 * (the posted [idStream, idItem] pairs) and GET /v6/uploads/... (files), from data.json and the
 * uploads folder of its content folder. data.json is read anew for every request.
 */
public class ContentServer {
	HttpServer server;
	File content;

	public ContentServer(File content) {
		this.content = content;
	}

	/** Starts on the port of "host:port" (the app's SERVER_IP). */
	public ContentServer start(String serverIp) throws IOException {
		int port = Integer.parseInt(serverIp.substring(serverIp.indexOf(':') + 1));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v6/api/streams", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, ex.getRequestURI().getPath().endsWith("/vector"));
			}
		});
		server.createContext("/v6/uploads/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath().substring("/v6/uploads/".length());
				File file = new File(new File(content, "uploads"), path);
				if (path.contains("..") || !file.isFile()) send(ex, 404, new byte[0]);
				else send(ex, 200, Files.readAllBytes(file.toPath()));
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange ex, boolean vector) throws IOException {
		try {
			String body = new String(readAll(ex.getRequestBody()), "UTF-8");
			String params = "";
			for (String pair : body.split("&")) {
				if (pair.startsWith("params=")) params = URLDecoder.decode(pair.substring(7), "UTF-8");
			}
			JSONObject request = new JSONArray(params).getJSONObject(0);
			JSONArray streams = streamsOf(request.getString("idProject"));
			JSONArray value = new JSONArray();
			if (vector) {
				JSONArray pairs = request.getJSONArray("vector");
				for (int p = 0; p < pairs.length(); p++) {
					String idStream = pairs.getJSONArray(p).getString(0), idItem = pairs.getJSONArray(p).getString(1);
					for (int s = 0; s < streams.length(); s++) {
						JSONObject stream = streams.getJSONObject(s);
						if (!stream.getJSONObject("productstream").getString("idProductstreamContainer").equals(idStream)) continue;
						JSONArray items = stream.getJSONArray("productitems");
						for (int i = 0; i < items.length(); i++) {
							if (items.getJSONObject(i).getJSONObject("items").getString("idProductitems").equals(idItem)) {
								value.put(new JSONObject().put("idStream", idStream).put("idItem", idItem).put("result", items.getJSONObject(i)));
							}
						}
					}
				}
			} else {
				// A stream limited to a country is served only for that country.
				for (int s = 0; s < streams.length(); s++) {
					JSONObject stream = streams.getJSONObject(s);
					if (stream.has("idCountry") && !stream.getString("idCountry").equals(request.optString("idCountry"))) continue;
					value.put(new JSONObject().put("productstream", stream.get("productstream")).put("productitems", stream.get("productitems")));
				}
			}
			send(ex, 200, new JSONObject().put("result", "success").put("value", value.toString()).toString().getBytes("UTF-8"));
		} catch (Exception e) {
			send(ex, 200, ("{\"result\": \"error\", \"value\": " + JSONObject.quote(String.valueOf(e)) + "}").getBytes("UTF-8"));
		}
	}

	JSONArray streamsOf(String idProject) throws Exception {
		JSONArray projects = new JSONObject(new String(Files.readAllBytes(new File(content, "data.json").toPath()), "UTF-8")).getJSONArray("projects");
		for (int p = 0; p < projects.length(); p++) {
			if (projects.getJSONObject(p).getString("idProject").equals(idProject)) return projects.getJSONObject(p).getJSONArray("streams");
		}
		return new JSONArray();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
