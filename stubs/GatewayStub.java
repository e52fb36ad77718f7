import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN del gateway Zigbee (un dispositivo, che qui non c'è). Piccolo server HTTP che tiene in
 * memoria i dispositivi di un file JSON nel formato del gateway ({"lights": {id: ...}, "sensors":
 * {id: ...}}), serve GET /api/<chiave>/lights, /sensors e il singolo dispositivo, e applica il corpo
 * di ogni PUT /api/<chiave>/<lights|sensors>/<id>/<state|config> al dispositivo, rispondendo con la
 * lista dei "success" come il gateway; una chiave sbagliata o una risorsa che non c'è hanno la
 * risposta d'errore del gateway.
 * Avvio: GatewayStub <file.json> <porta> <chiave>
 */
@SuppressWarnings("unchecked")
public class GatewayStub {

	private final HttpServer server;
	private final JSONObject dispositivi;
	private final String chiave;

	public GatewayStub(String file, int porta, String chiave) throws IOException, ParseException {
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			dispositivi = (JSONObject) new JSONParser().parse(reader);
		}
		this.chiave = chiave;
		server = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
		server.createContext("/api/", this::gestisci);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		new GatewayStub(args[0], Integer.parseInt(args[1]), args[2]);
	}

	public void ferma() {
		server.stop(0);
	}

	private void gestisci(HttpExchange scambio) throws IOException {
		String percorso = scambio.getRequestURI().getPath();
		// "", "api", chiave, tipo, id, sezione
		String[] parti = percorso.split("/");
		String metodo = scambio.getRequestMethod();
		Object risposta;
		int codice = 200;
		JSONObject elenco = parti.length > 3 ? (JSONObject) dispositivi.get(parti[3]) : null;
		JSONObject dispositivo = elenco != null && parti.length > 4 ? (JSONObject) elenco.get(parti[4]) : null;
		try {
			if (parti.length < 3 || !parti[2].equals(chiave)) {
				codice = 403;
				risposta = errore(1, percorso, "unauthorized user");
			} else if (metodo.equals("GET") && parti.length == 4 && elenco != null) {
				risposta = elenco;
			} else if (metodo.equals("GET") && parti.length == 5 && dispositivo != null) {
				risposta = dispositivo;
			} else if (metodo.equals("PUT") && parti.length == 6 && dispositivo != null
					&& parti[5].matches("state|config") && dispositivo.get(parti[5]) instanceof JSONObject) {
				JSONObject valori = (JSONObject) new JSONParser()
						.parse(new String(scambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONObject sezione = (JSONObject) dispositivo.get(parti[5]);
				JSONArray esito = new JSONArray();
				for (Object nome : valori.keySet()) {
					sezione.put(nome, valori.get(nome));
					esito.add(Map.of("success", Map.of(percorso.substring(parti[2].length() + 5) + "/" + nome, valori.get(nome))));
				}
				risposta = esito;
			} else {
				codice = 404;
				risposta = errore(3, percorso, "resource, " + percorso + ", not available");
			}
		} catch (ParseException e) {
			codice = 400;
			risposta = errore(2, percorso, "body contains invalid JSON");
		}
		byte[] corpo = JSONValue.toJSONString(risposta).getBytes(StandardCharsets.UTF_8);
		scambio.getResponseHeaders().set("Content-Type", "application/json");
		scambio.sendResponseHeaders(codice, corpo.length);
		try (OutputStream os = scambio.getResponseBody()) {
			os.write(corpo);
		}
	}

	private static JSONArray errore(int tipo, String indirizzo, String descrizione) {
		JSONArray errore = new JSONArray();
		errore.add(Map.of("error", Map.of("type", tipo, "address", indirizzo, "description", descrizione)));
		return errore;
	}
}
