import java.util.ArrayList;

/**
 * Avvio del servizio: carica le impostazioni (il file indicato come primo argomento), trova i
 * dispositivi del gateway, crea la logica di ogni ambiente del database e ne esegue un passaggio
 * ad ogni intervallo.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		ArrayList<Logica> logiche = avvio(args.length > 0 ? args[0] : "src/main/resources/zigbee.properties");
		long intervallo = Long.parseLong(Config.get("intervallo"));
		while (true) {
			passaggio(logiche);
			Thread.sleep(intervallo);
		}
	}

	static ArrayList<Logica> avvio(String impostazioni) throws Exception {
		Config.carica(impostazioni);
		Commands.mail_warning = Boolean.parseBoolean(Config.get("mail.warning"));
		Commands.mail_info = Boolean.parseBoolean(Config.get("mail.info"));
		DeviceDiscover.getDeviceDiscover();

		ArrayList<Logica> logiche = new ArrayList<Logica>();
		for (Ambiente ambiente : Commands.selectAmbienti()) {
			switch (ambiente.getTipoLogica()) {
			case "ControlloLuciEsterne" -> logiche.add(new ControlloLuciEsterne(ambiente));
			case "InterruttoreTemporizzato" -> logiche.add(new InterruttoreTemporizzato(ambiente));
			case "SalaServer" -> logiche.add(new SalaServer(ambiente));
			}
		}
		return logiche;
	}

	// Aggiorno i dispositivi dal gateway ed eseguo ogni logica; un errore non ferma le altre
	static void passaggio(ArrayList<Logica> logiche) {
		try {
			DeviceDiscover.getDeviceDiscover().refresh();
		} catch (Exception e) {
			Commands.scriviLogDebug("Aggiornamento dei dispositivi non riuscito: " + e);
		}
		for (Logica logica : logiche) {
			try {
				logica.eseguiLogica();
			} catch (Exception e) {
				Commands.scriviLogDebug("Errore nella logica di " + logica.ambiente.getNome() + ": " + e);
			}
		}
	}
}
