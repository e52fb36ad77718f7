import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * I dispositivi del gateway Zigbee: li trova e li aggiorna da GET /lights e /sensors, e invia i
 * comandi all'indirizzo del gateway con la sua chiave, presi dalle impostazioni.
 */
public class DeviceDiscover {

	private static DeviceDiscover deviceDiscover;

	private String indirizzo;
	// Chiave: tipo del gateway ("lights" o "sensors") e id
	private HashMap<String, Dispositivo> dispositivi = new HashMap<String, Dispositivo>();

	private DeviceDiscover() {
		this.indirizzo = Config.get("gateway.url") + "/api/" + Config.get("gateway.chiave");
	}

	public static synchronized DeviceDiscover getDeviceDiscover() throws IOException, ParseException {
		if (deviceDiscover == null) {
			DeviceDiscover dd = new DeviceDiscover();
			dd.refresh();
			deviceDiscover = dd;
		}
		return deviceDiscover;
	}

	public Dispositivo getDispositivo(String tipo, String id) {
		return dispositivi.get(tipo + "/" + id);
	}

	// Trovo i nuovi dispositivi e aggiorno lo stato di quelli già noti
	public void refresh() throws IOException, ParseException {
		for (String tipo : new String[] { "lights", "sensors" }) {
			JSONObject elenco = (JSONObject) new JSONParser().parse(CommandLuce("GET", "/" + tipo, null));
			for (Object id : elenco.keySet()) {
				JSONObject obj = (JSONObject) elenco.get(id);
				Dispositivo dispositivo = dispositivi.get(tipo + "/" + id);
				if (dispositivo != null) {
					dispositivo.setChanged(false);
					dispositivo.parseJson(obj);
				} else {
					dispositivi.put(tipo + "/" + id, creaDispositivo(obj, (String) id));
				}
			}
		}
	}

	// La classe del dispositivo dipende dal "type" del gateway; null per i tipi non gestiti
	private Dispositivo creaDispositivo(JSONObject obj, String id) throws IOException {
		switch ((String) obj.get("type")) {
		case "Extended color light", "Color light", "Color temperature light", "Dimmable light":
			return new Luce(obj, this, id);
		case "On/Off plug-in unit", "On/Off light", "Smart plug":
			return new Interruttore(obj, this, id);
		case "Warning device":
			return new Sirena(obj, this, id);
		case "ZHALightLevel":
			return new SensoreLuminosita(obj, this, id);
		case "ZHATemperature":
			return new SensoreTemperatura(obj, this, id);
		case "ZHAOpenClose":
			return new SensoreContatto(obj, this, id);
		default:
			return null;
		}
	}

	// Richiesta HTTP al gateway; se il gateway risponde con un errore lancio IOException
	public String CommandLuce(String mode, String url, String body) throws IOException {
		HttpURLConnection connessione = (HttpURLConnection) new URL(indirizzo + url).openConnection();
		connessione.setRequestMethod(mode);
		if (body != null) {
			connessione.setDoOutput(true);
			try (OutputStream os = connessione.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int codice = connessione.getResponseCode();
		InputStream risposta = codice < 400 ? connessione.getInputStream() : connessione.getErrorStream();
		String testo = new String(risposta.readAllBytes(), StandardCharsets.UTF_8);
		risposta.close();
		if (codice >= 400)
			throw new IOException("Il gateway ha risposto " + codice + " a " + mode + " " + url + ": " + testo);
		return testo;
	}

	// true se l'ora attuale è compresa tra inizio e fine, estremi inclusi
	public boolean checkOrarioLavoro(int inizio, int fine) {
		int ora = new Config().getOrarioAttuale();
		return ora >= inizio && ora <= fine;
	}
}
