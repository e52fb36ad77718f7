/*
 * Gives each JUnit test a fresh setup: before each test it loads the settings, starts a new
 * GatewayStub HTTP server with the devices from stubs/gateway.json, empties three database tables
 * and deletes the three log files, and after each test it stops the server. The static helpers
 * write rows through sql, start the application and run passes through Main, read and change
 * device sections with DeviceDiscover's CommandLuce requests to that server, and collect the
 * subjects of mail received by GreenMail. Config.carica must run first, because every helper reads
 * its values through Config.get.
 */
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Per ogni test: le impostazioni fornite, il database vuoto, lo stand-in del gateway con i dispositivi
 * di stubs/gateway.json e GreenMail come server SMTP.
 */
abstract class ProvaBase {

	/**
	 * Both Config.carica and Main.avvio read this path, so the test and the code under test use
	 * the same settings.
	 */
	static final String IMPOSTAZIONI = "src/main/resources/zigbee.properties";

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

	GatewayStub gateway;

	@BeforeEach
	void prepara() throws Exception {
		Config.carica(IMPOSTAZIONI);
		// The port comes from gateway.url so that requests from the code under test reach this
		// server. A new server parses the JSON file again, so device changes made through imposta
		// never carry over to the next test.
		gateway = new GatewayStub("stubs/gateway.json", URI.create(Config.get("gateway.url")).getPort(),
				Config.get("gateway.chiave"));
		// Rows from earlier tests are removed so that every test can reuse the same environment
		// and device ids.
		for (String tabella : new String[] { "zigbee_ambiente", "zigbee_parametroAmbiente", "zigbee_configurazioneDispositivo" })
			sql("DELETE FROM " + tabella);
		// deleteIfExists skips files that are absent, and log() then reads only what this test
		// wrote.
		for (String log : new String[] { "log.logica", "log.dispositivi", "log.debug" })
			Files.deleteIfExists(Path.of(Config.get(log)));
	}

	@AfterEach
	void ferma() {
		// The server is stopped so that the next test's server can bind the same port.
		gateway.ferma();
	}

	// Un ambiente "Prova", la sua logica e i parametri "nome", "valore", ...
	static void ambiente(int id, String logica, String... parametri) throws Exception {
		sql("INSERT INTO zigbee_ambiente (id, nome, logica) VALUES (?, 'Prova', ?)", id, logica);
		// The parameters come in pairs, a name at an even index and its value after it: ("a", "1",
		// "b", "2") inserts two rows. An odd count throws on the last name.
		for (int i = 0; i < parametri.length; i += 2)
			sql("INSERT INTO zigbee_parametroAmbiente VALUES (?, ?, ?)", id, parametri[i], parametri[i + 1]);
	}

	static void dispositivo(int ambiente, int id, String tipo, String categoria, String nome, String statoManuale) throws Exception {
		sql("INSERT INTO zigbee_configurazioneDispositivo (id_ambiente, id_dispositivo, tipo_dispositivo, categoria, nome, posizione, stato_manuale) VALUES (?, ?, ?, ?, ?, 'Tetto', ?)",
				ambiente, id, tipo, categoria, nome, statoManuale);
	}

	/**
	 * Each call opens its own connection. A query returns the first column of its first row, and
	 * an update or an empty result returns null.
	 */
	static String sql(String query, Object... valori) throws Exception {
		try (Connection con = DriverManager.getConnection(Config.get("db.url"), Config.get("db.utente"), Config.get("db.password"));
				PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < valori.length; i++)
				ps.setObject(i + 1, valori[i]);
			if (!ps.execute())
				return null;
			ResultSet rs = ps.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	// Avvio come Main e un passaggio delle logiche
	static ArrayList<Logica> passaggio() throws Exception {
		// The returned list lets a test run further passes with Main.passaggio without starting
		// again.
		ArrayList<Logica> logiche = Main.avvio(IMPOSTAZIONI);
		Main.passaggio(logiche);
		return logiche;
	}

	// Valore di "state" o "config" del dispositivo, come lo mostra una GET allo stand-in
	static Object stato(String tipo, int id, String sezione, String chiave) throws Exception {
		String json = DeviceDiscover.getDeviceDiscover().CommandLuce("GET", "/" + tipo + "/" + id, null);
		// json-simple parses integers as Long, so callers compare against values such as 400L. A
		// missing section gives null here and then a NullPointerException.
		return ((JSONObject) ((JSONObject) new JSONParser().parse(json)).get(sezione)).get(chiave);
	}

	static void imposta(String tipo, int id, String sezione, String json) throws Exception {
		// GatewayStub merges every key of the body into that section and leaves the other keys as
		// they were.
		DeviceDiscover.getDeviceDiscover().CommandLuce("PUT", "/" + tipo + "/" + id + "/" + sezione, json);
	}

	static List<String> oggetti() throws Exception {
		List<String> oggetti = new ArrayList<String>();
		for (var messaggio : greenMail.getReceivedMessages())
			oggetti.add(messaggio.getSubject());
		return oggetti;
	}

	static String log(String file) throws Exception {
		Path percorso = Path.of(Config.get(file));
		// A log that was never written reads as "", so assertions on it do not throw.
		return Files.exists(percorso) ? Files.readString(percorso) : "";
	}
}
