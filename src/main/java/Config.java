import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Properties;

/**
 * Impostazioni del servizio (database, gateway, SMTP, flag delle mail, file di log, intervallo),
 * caricate all'avvio dal file indicato.
 */
public class Config {

	private static Properties impostazioni = new Properties();

	public static void carica(String percorso) throws IOException {
		try (Reader reader = new FileReader(percorso, StandardCharsets.UTF_8)) {
			impostazioni.load(reader);
		}
	}

	public static String get(String chiave) {
		return impostazioni.getProperty(chiave);
	}

	// Ora attuale, da 0 a 23
	public int getOrarioAttuale() {
		return LocalTime.now().getHour();
	}
}
