/*
 * Static helpers that link the database, the mail server and the log files to the environment
 * logics. Each database helper opens its own JDBC connection from the db.* settings, so
 * Config.carica must run first. Each getDbValue method casts the environment's logic to its kind.
 * It then reads that environment's device rows, resolved against the objects held by
 * DeviceDiscover, and its saved parameters, and passes both into the logic, keeping the logic's
 * current value for any parameter not saved.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Database, mail e log delle logiche.
 */
public class Commands {

	/**
	 * Main.avvio sets this from the mail.warning setting through Boolean.parseBoolean, so a
	 * missing key or any text other than "true" leaves it false. mail_info is filled the same way
	 * from mail.info.
	 */
	public static boolean mail_warning;
	public static boolean mail_info;

	// Un dispositivo dell'ambiente: la lista della logica in cui va, l'oggetto del gateway (null se
	// il gateway non lo ha) e lo stato manuale
	private record RigaDispositivo(String categoria, Dispositivo dispositivo, String statoManuale) {
	}

	// ----- Database ----- //
	private static Connection connessione() throws SQLException {
		// Each call opens a new connection, and the caller's try-with-resources closes it. All
		// three settings are null until Config.carica has loaded the file.
		return DriverManager.getConnection(Config.get("db.url"), Config.get("db.utente"), Config.get("db.password"));
	}

	public static ArrayList<Ambiente> selectAmbienti() throws SQLException {
		ArrayList<Ambiente> ambienti = new ArrayList<Ambiente>();
		try (Connection con = connessione(); Statement st = con.createStatement()) {
			// Main.avvio creates the logics in this id order. An empty table gives an empty list.
			ResultSet rs = st.executeQuery("SELECT id, nome, logica FROM zigbee_ambiente ORDER BY id");
			while (rs.next())
				ambienti.add(new Ambiente(rs.getInt("id"), rs.getString("nome"), rs.getString("logica")));
		}
		return ambienti;
	}

	private static HashMap<String, String> selectParametri(Ambiente ambiente) throws SQLException {
		HashMap<String, String> parametri = new HashMap<String, String>();
		try (Connection con = connessione(); PreparedStatement ps = con
				.prepareStatement("SELECT nome, valore FROM zigbee_parametroAmbiente WHERE id_ambiente = ?")) {
			ps.setInt(1, ambiente.getId());
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				parametri.put(rs.getString("nome"), rs.getString("valore"));
		}
		return parametri;
	}

	// Valore di un parametro, o quello attuale della logica se il parametro non è salvato
	private static double parametro(HashMap<String, String> parametri, String nome, double attuale) {
		String valore = parametri.get(nome);
		// A missing name returns the logic's current value unchanged. A saved "120" becomes 120.0,
		// and callers that cast to int truncate, so "12.9" gives 12. Text that is not a number
		// makes parseDouble throw NumberFormatException, and the setters after it are not applied.
		return valore == null ? attuale : Double.parseDouble(valore);
	}

	private static ArrayList<RigaDispositivo> selectDispositivi(Ambiente ambiente, DeviceDiscover dd)
			throws SQLException {
		ArrayList<RigaDispositivo> righe = new ArrayList<RigaDispositivo>();
		try (Connection con = connessione(); PreparedStatement ps = con.prepareStatement(
				"SELECT id_dispositivo, tipo_dispositivo, categoria, stato_manuale FROM zigbee_configurazioneDispositivo WHERE id_ambiente = ? ORDER BY id")) {
			ps.setInt(1, ambiente.getId());
			ResultSet rs = ps.executeQuery();
			// The lookup key joins type and id, so "lights" and "2" look up "lights/2". The record
			// holds null when the gateway did not report that device or reported a type
			// DeviceDiscover does not build.
			while (rs.next())
				righe.add(new RigaDispositivo(rs.getString("categoria"),
						dd.getDispositivo(rs.getString("tipo_dispositivo"), rs.getString("id_dispositivo")),
						rs.getString("stato_manuale")));
		}
		return righe;
	}

	public static void getDbValueDispAmbienteControlloLuciEsterne(Ambiente ambiente, DeviceDiscover dd)
			throws SQLException {
		// Throws ClassCastException if the environment's logic is of another kind.
		ControlloLuciEsterne logica = (ControlloLuciEsterne) ambiente.getLogica();
		ArrayList<RigaDispositivo> righe = selectDispositivi(ambiente, dd);
		HashMap<String, String> parametri = selectParametri(ambiente);

		logica.resetArray();
		for (RigaDispositivo riga : righe) {
			// Categories other than these two are skipped. Casting a null device never fails, but
			// a category that does not match the device class throws ClassCastException.
			switch (riga.categoria()) {
			case "luce" -> logica.setListaLuce((Luce) riga.dispositivo());
			case "sensoreLuminosita" -> logica.setListaSensoreLuminosita((SensoreLuminosita) riga.dispositivo());
			}
		}
		logica.setLivelloMinimoLux((int) parametro(parametri, "livelloMinimoLux", logica.getLivelloMinimoLux()));
		logica.setIntervalloNotificaAlert(
				(int) parametro(parametri, "intervalloNotificaAlert", logica.getIntervalloNotificaAlert()));
	}

	public static void getDbValueDispAmbienteInterruttoreTempo(Ambiente ambiente, DeviceDiscover dd)
			throws SQLException {
		InterruttoreTemporizzato logica = (InterruttoreTemporizzato) ambiente.getLogica();
		ArrayList<RigaDispositivo> righe = selectDispositivi(ambiente, dd);
		HashMap<String, String> parametri = selectParametri(ambiente);

		logica.resetArray();
		for (RigaDispositivo riga : righe) {
			if (riga.categoria().equals("interruttore")) {
				Interruttore interruttore = (Interruttore) riga.dispositivo();
				// The row's manual state is copied onto the device before the logic receives it. A
				// device the gateway lacks stays null and is still passed on.
				if (interruttore != null)
					interruttore.setAccesoManualmente(riga.statoManuale());
				logica.setListaInterruttore(interruttore);
			}
		}
		// These parameters are strings, so getOrDefault takes the place of parametro. A row whose
		// valore is NULL still counts as present and yields null.
		logica.setStrOraGenerale1(parametri.getOrDefault("strOraGenerale1", logica.getStrOraGenerale1()));
		logica.setStrOraGenerale2(parametri.getOrDefault("strOraGenerale2", logica.getStrOraGenerale2()));
		logica.setNotificaCambioStato(parametri.getOrDefault("notificaCambioStato", logica.getNotificaCambioStato()));
	}

	public static void getDbValueDispAmbienteSalaServer(Ambiente ambiente, DeviceDiscover dd) throws SQLException {
		SalaServer logica = (SalaServer) ambiente.getLogica();
		ArrayList<RigaDispositivo> righe = selectDispositivi(ambiente, dd);
		HashMap<String, String> parametri = selectParametri(ambiente);

		logica.resetArray();
		for (RigaDispositivo riga : righe) {
			switch (riga.categoria()) {
			case "luce" -> logica.setListaLuce((Luce) riga.dispositivo());
			case "interruttore" -> logica.setListaInterruttore((Interruttore) riga.dispositivo());
			case "sirena" -> logica.setListaSirena((Sirena) riga.dispositivo());
			case "sensoreTemperatura" -> logica.setListaSensoreTemperatura((SensoreTemperatura) riga.dispositivo());
			case "sensoreContatto" -> logica.setListaSensoreContatto((SensoreContatto) riga.dispositivo());
			}
		}
		logica.setTempMax(parametro(parametri, "tempMax", logica.getTempMax()));
		logica.setTempMin(parametro(parametri, "tempMin", logica.getTempMin()));
		logica.setTempAlta(parametro(parametri, "tempAlta", logica.getTempAlta()));
		logica.setColoreRosso((int) parametro(parametri, "coloreRosso", logica.getColoreRosso()));
		logica.setColoreBlu((int) parametro(parametri, "coloreBlu", logica.getColoreBlu()));
		logica.setOrarioInizioLavoro((int) parametro(parametri, "orarioInizioLavoro", logica.getOrarioInizioLavoro()));
		logica.setOrarioFineLavoro((int) parametro(parametri, "orarioFineLavoro", logica.getOrarioFineLavoro()));
		logica.setIntervalloNotificaOk((int) parametro(parametri, "intervalloNotificaOk", logica.getIntervalloNotificaOk()));
		logica.setIntervalloNotificaAlert(
				(int) parametro(parametri, "intervalloNotificaAlert", logica.getIntervalloNotificaAlert()));
		logica.setIntervalloNotificaAlarm(
				(int) parametro(parametri, "intervalloNotificaAlarm", logica.getIntervalloNotificaAlarm()));
		logica.setIntervalloNotificaEnd(
				(int) parametro(parametri, "intervalloNotificaEnd", logica.getIntervalloNotificaEnd()));
	}

	// Posizione salvata del dispositivo con questo nome
	public static String selectPosizioneDisp(String nome) throws IOException {
		try (Connection con = connessione(); PreparedStatement ps = con
				.prepareStatement("SELECT posizione FROM zigbee_configurazioneDispositivo WHERE nome = ?")) {
			ps.setString(1, nome);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read, and a name with no row returns null. A database
			// error is rethrown as IOException with the SQLException as its cause.
			return rs.next() ? rs.getString("posizione") : null;
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	// "true" se l'ora attuale è nella fascia oraria ("HH:MM;HH:MM", accensione;spegnimento) dell'ambiente
	public static String selectControlloFasciaOraria(Ambiente ambiente, String fascia, Interruttore interruttore)
			throws SQLException {
		// fascia is appended to the name, so "1" reads strOraGenerale1. A missing or empty value
		// gives "false".
		String orario = selectParametri(ambiente).get("strOraGenerale" + fascia);
		if (orario == null || orario.equals(""))
			return "false";
		String[] orari = orario.split(";");
		LocalTime accensione = LocalTime.parse(orari[0]);
		LocalTime spegnimento = LocalTime.parse(orari[1]);
		// The start is inclusive and the end exclusive: with "08:00;18:00", 08:00 gives "true" and
		// 18:00 gives "false". With "22:00;06:00" the last return applies, so 23:00 and 05:00 give
		// "true" and 07:00 gives "false". Equal times, such as "08:00;08:00", also take the last
		// return and give "true" at any hour.
		LocalTime ora = LocalTime.now();
		// Una fascia che passa la mezzanotte ha lo spegnimento prima dell'accensione
		if (accensione.isBefore(spegnimento))
			return String.valueOf(!ora.isBefore(accensione) && ora.isBefore(spegnimento));
		return String.valueOf(!ora.isBefore(accensione) || ora.isBefore(spegnimento));
	}

	public static void dbInsertUpdateZigbee(String query) throws SQLException {
		try (Connection con = connessione(); Statement st = con.createStatement()) {
			st.executeUpdate(query);
		}
	}

	// ----- Mail ----- //
	// Invio la mail se abilitata e se è passato l'intervallo dall'ultimo invio; restituisco la data
	// dell'ultimo invio
	public static long invioMail(long dataUltimoInvio, int intervallo, String oggetto, String corpo,
			boolean abilitato) throws MessagingException {
		long adesso = System.currentTimeMillis();
		// intervallo is in milliseconds. With a last send at 0 and an interval of 60000, the first
		// call sends and returns the current time, and a call within a minute that passes that
		// time back returns it unchanged. With intervallo 0, every enabled call sends.
		if (!abilitato || adesso - dataUltimoInvio < intervallo)
			return dataUltimoInvio;

		Properties props = new Properties();
		props.put("mail.smtp.host", Config.get("mail.host"));
		props.put("mail.smtp.port", Config.get("mail.port"));
		MimeMessage messaggio = new MimeMessage(Session.getInstance(props));
		messaggio.setFrom(new InternetAddress(Config.get("mail.mittente")));
		messaggio.setRecipients(Message.RecipientType.TO, InternetAddress.parse(Config.get("mail.destinatari")));
		messaggio.setSubject(oggetto, "UTF-8");
		messaggio.setText(corpo, "UTF-8");
		// If sending fails, the exception propagates before the new time is returned, so the
		// caller keeps the old timestamp and the next call tries again.
		Transport.send(messaggio);
		return adesso;
	}

	// ----- Log ----- //
	public static void scriviLogLogica(String testo) {
		scriviLog("log.logica", testo);
	}

	public static void scriviLogDisp(String testo) {
		scriviLog("log.dispositivi", testo);
	}

	public static void scriviLogDebug(String testo) {
		scriviLog("log.debug", testo);
	}

	/**
	 * synchronized stops lines from different threads from interleaving. Each call reopens the
	 * configured file in append mode.
	 */
	private static synchronized void scriviLog(String file, String testo) {
		try (FileWriter fw = new FileWriter(Config.get(file), StandardCharsets.UTF_8, true)) {
			fw.write(LocalDateTime.now().withNano(0) + " " + testo + System.lineSeparator());
		} catch (IOException e) {
			// The error is not rethrown. The text goes to standard error without its timestamp, so
			// a failed write never stops the caller.
			System.err.println(testo);
		}
	}
}
