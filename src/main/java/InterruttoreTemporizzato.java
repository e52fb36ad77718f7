/*
 * Turns each switch on or off according to up to two time bands, while respecting manual overrides
 * stored in the database. refreshConf reloads devices and splits the "on;off" band strings. It
 * also asks Commands whether the current time falls inside band 1 or band 2. eseguiLogica calls
 * refreshConf, then combines that band answer with each switch's manual flag and passes 1 (on) or
 * 0 (off) to gestioneInterruttore. A manual flag that already agrees with the band is cleared in
 * the database. Unreachable or missing switches lead to alert mails.
 */
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

import org.json.simple.parser.ParseException;

public class InterruttoreTemporizzato extends Logica {

	private Config conf;
	private String corpoMail;
	private String oggettoMail;
	private String nomeAmbiente;

	private Commands com = new Commands();

	/**
	 * Static, so every instance shares the last alert and info mail times. The value invioMail
	 * returns is stored back in them.
	 */
	private static long dataMailAlert = 0;
	private static long dataMailOk = 0;
	private int intervalloNotificaAlert;
	private int intervalloNotificaOk;

	private ArrayList<Interruttore> listaInterruttore = new ArrayList<Interruttore>();

	/**
	 * Hold the times split out of strOraGenerale1 and strOraGenerale2. gestioneInterruttore
	 * switches off only when at least one off time is set.
	 */
	private String oraAccensione1;
	private String oraSpegnimento1;
	private String oraAccensione2;
	private String oraSpegnimento2;
	private String strOraGenerale1;
	private String strOraGenerale2;
	private String notificaCambioStato;
	/**
	 * Overwritten for each switch in refreshConf. After the loop they hold the band answers for
	 * the last switch, and eseguiLogica applies them to every switch.
	 */
	private boolean bOrario1;
	private boolean bOrario2;

	public String getNotificaCambioStato() {
		return notificaCambioStato;
	}

	public void setNotificaCambioStato(String strNotificaCambioStato) {
		this.notificaCambioStato = strNotificaCambioStato;
	}

	public String getStrOraGenerale1() {
		return strOraGenerale1;
	}

	public void setStrOraGenerale1(String strOraGenerale1) {
		this.strOraGenerale1 = strOraGenerale1;
	}

	public String getStrOraGenerale2() {
		return strOraGenerale2;
	}

	public void setStrOraGenerale2(String strOraGenerale2) {
		this.strOraGenerale2 = strOraGenerale2;
	}

	public boolean getbOrario1() {
		return bOrario1;
	}

	public void setbOrario1(boolean bOrario1) {
		this.bOrario1 = bOrario1;
	}

	public boolean getbOrario2() {
		return bOrario2;
	}

	public void setbOrario2(boolean bOrario2) {
		this.bOrario2 = bOrario2;
	}

	public ArrayList<Interruttore> getListaInterruttore() {
		return listaInterruttore;
	}

	public void setListaInterruttore(Interruttore interruttore) {
		this.listaInterruttore.add(interruttore);
	}

	public void resetArray() {
		listaInterruttore.clear();
	}

	public String getOraAccensione1() {
		return oraAccensione1;
	}

	public void setOraAccensione1(String oraAccensione1) {
		this.oraAccensione1 = oraAccensione1;
	}

	public String getOraSpegnimento1() {
		return oraSpegnimento1;
	}

	public void setOraSpegnimento1(String oraSpegnimento1) {
		this.oraSpegnimento1 = oraSpegnimento1;
	}

	public String getOraAccensione2() {
		return oraAccensione2;
	}

	public void setOraAccensione2(String oraAccensione2) {
		this.oraAccensione2 = oraAccensione2;
	}

	public String getOraSpegnimento2() {
		return oraSpegnimento2;
	}

	public void setOraSpegnimento2(String oraSpegnimento2) {
		this.oraSpegnimento2 = oraSpegnimento2;
	}

	public InterruttoreTemporizzato(Ambiente ambiente) throws AddressException, MessagingException,
			NoSuchProviderException, IOException, MalformedURLException, ParseException, SQLException,
			ClassNotFoundException, Exception {

		super(ambiente, DeviceDiscover.getDeviceDiscover());

		this.conf = new Config();

		this.nomeAmbiente = ambiente.getNome();
		this.intervalloNotificaAlert = 3600000;// ms
		// Zero is passed as the interval for info mails about switching.
		this.intervalloNotificaOk = 0;// ms
		// Only "si" turns on switching mails when Commands.mail_info is false.
		this.notificaCambioStato = "no";
	}

	// Refresh configurazione
	@Override
	public void refreshConf() {
		try {
			Commands.getDbValueDispAmbienteInterruttoreTempo(ambiente, super.getDd());
			String[] orario1 = null; // Variabile che contiene orario acc/spe 1
			String[] orario2 = null; // Variabile che contiene orario acc/spe 2

			// Imposto i valori degli orari
			if (this.strOraGenerale1 != null && !this.strOraGenerale1.equals("")) {
				// Expects "on;off". A value without ';' makes the [1] access throw; the catch
				// below then swallows it and skips the band lookup for this refresh.
				orario1 = this.strOraGenerale1.split(";");
				setOraAccensione1(orario1[0]);
				setOraSpegnimento1(orario1[1]);
			}

			if (this.strOraGenerale2 != null && !this.strOraGenerale2.equals("")) {
				orario2 = this.strOraGenerale2.split(";");
				setOraAccensione2(orario2[0]);
				setOraSpegnimento2(orario2[1]);
			}

			long dataInizio = System.currentTimeMillis();
			// Recupero se l'orario attuale rientra nelle fasce orarie
			String strFasciaOrario1 = "";
			String strFasciaOrario2 = "";

			for (Interruttore interruttore : this.listaInterruttore) {

				// Commands answers with a string, and Boolean.parseBoolean treats anything other
				// than "true" (in any case) as false.
				strFasciaOrario1 = Commands.selectControlloFasciaOraria(ambiente, "1", interruttore);
				strFasciaOrario2 = Commands.selectControlloFasciaOraria(ambiente, "2", interruttore);

				setbOrario1(Boolean.parseBoolean(strFasciaOrario1));
				setbOrario2(Boolean.parseBoolean(strFasciaOrario2));
			}

			Commands.scriviLogDebug(
					"A fare il refreshConf di InterruttoreTemporizzato ha impiegato: "
							+ (System.currentTimeMillis() - dataInizio));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	// ----- Logica ----- //
	@Override
	public void eseguiLogica() throws IOException, AddressException, MessagingException {
		long dataInizio = System.currentTimeMillis();
		refreshConf();

		for (Interruttore interruttore : listaInterruttore) {
			// An absent switch is passed on with 0. gestioneInterruttore then takes its
			// not-present branch and sends the "no switch to monitor" alert.
			if (!presenzaInterruttore(interruttore)) {
				gestioneInterruttore(0, interruttore);
			} else if (interruttore.getReachable()) {
				// Inside a band: a null manual flag means on, "true" already agrees and is
				// cleared, and any other value keeps the switch off. Outside a band the rule is
				// mirrored. Example: a switch turned on by hand outside the bands has "true" and
				// stays on. Once a band begins, "true" agrees and is cleared.
				if (getbOrario1() || getbOrario2()) {
					if (interruttore.getAccesoManualmente() == null) {
						gestioneInterruttore(1, interruttore);
					} else if (interruttore.getAccesoManualmente().equals("true")) {

						// A failed database update is ignored, so the loop goes on with the
						// remaining switches.
						try {
							// Azzero lo stato manuale dell'interruttore
							resetStatoManuale(interruttore);
						} catch (Exception e) {
						}
					} else {
						gestioneInterruttore(0, interruttore);
					}
				} else {
					if (interruttore.getAccesoManualmente() == null) {
						gestioneInterruttore(0, interruttore);
					} else if (interruttore.getAccesoManualmente().equals("false")) {

						try {
							// Azzero lo stato manuale dell'interruttore
							resetStatoManuale(interruttore);
						} catch (Exception e) {
						}
					} else {
						gestioneInterruttore(1, interruttore);
					}
				}
			} else {
				// Invio mail
				this.corpoMail = "Il dispositivo: " + interruttore.getName() + " non è raggiungibile.";
				this.oggettoMail = "ALERT - " + this.nomeAmbiente;
				this.dataMailAlert = com.invioMail(this.dataMailAlert, this.intervalloNotificaAlert, this.oggettoMail,
						this.corpoMail, Commands.mail_warning);
			}
		}

		Commands.scriviLogDebug("A eseguire la logica InterruttoreTemporizzato ha impiegato: "
				+ (System.currentTimeMillis() - dataInizio));
	}

	/**
	 * 1 requests on and 0 requests off; any other value does nothing. Only the list entry that is
	 * the same object as interruttoreLogica is acted on.
	 */
	public void gestioneInterruttore(int accendiInterruttore, Interruttore interruttoreLogica)
			throws AddressException, MessagingException, NoSuchProviderException, IOException {

		for (Interruttore interruttore : listaInterruttore) {
			// Solo l'interruttore per cui la logica ha deciso
			if (interruttore != interruttoreLogica)
				continue;
			if (presenzaInterruttore(interruttore)) {
				if (accendiInterruttore <= 1) {
					if (accendiInterruttore == 1) {
						if (!interruttore.getStato()) {
							interruttore.accendi();
							com.scriviLogLogica(ambiente.getNome() + " " + interruttore.getStringLog());
							// With Commands.mail_info set, the mail is sent with that flag.
							// Otherwise it is sent only when notificaCambioStato is "si", and then
							// with the flag forced true.
							if (Commands.mail_info == true) {
								corpoMail = "Ho acceso l'interruttore '" + interruttore.getName() + "'";
								oggettoMail = "INFO - " + nomeAmbiente;
								dataMailOk = com.invioMail(dataMailOk,
										this.intervalloNotificaOk,
										oggettoMail, corpoMail, Commands.mail_info);
							} else {
								if (this.notificaCambioStato.equals("si")) {
									corpoMail = "Ho acceso l'interruttore '" + interruttore.getName() + "'";
									oggettoMail = "INFO - " + nomeAmbiente;
									dataMailOk = com.invioMail(dataMailOk,
											this.intervalloNotificaOk,
											oggettoMail, corpoMail, true);
								}
							}
						}
					}

					if (accendiInterruttore == 0) {
						// Switches off only when the switch is on and at least one off time is
						// configured. A switch with no off times is never turned off here.
						if ((interruttore.getStato() && (getOraSpegnimento1() != null || getOraSpegnimento2() != null))) {
							interruttore.spegni();
							com.scriviLogLogica(ambiente.getNome() + " " + interruttore.getStringLog());
							if (Commands.mail_info == true) {
								corpoMail = "Ho spento l'interruttore '" + interruttore.getName() + "'";
								oggettoMail = "INFO - " + nomeAmbiente;
								dataMailOk = com.invioMail(dataMailOk,
										this.intervalloNotificaOk,
										oggettoMail, corpoMail, Commands.mail_info);
							} else {
								if (this.notificaCambioStato.equals("si")) {
									corpoMail = "Ho spento l'interruttore '" + interruttore.getName() + "'";
									oggettoMail = "INFO - " + nomeAmbiente;
									dataMailOk = com.invioMail(dataMailOk,
											this.intervalloNotificaOk,
											oggettoMail, corpoMail, true);
								}
							}
						}
					}
				}
			} else {
				// Invio mail
				this.corpoMail = "Non ho trovato un interruttore da monitorare, \nho finito il mio lavoro.";
				this.oggettoMail = "ALERT - " + this.nomeAmbiente;
				this.dataMailAlert = com.invioMail(this.dataMailAlert, this.intervalloNotificaAlert, this.oggettoMail,
						this.corpoMail, Commands.mail_warning);
			}
		}
	}

	private void resetStatoManuale(Interruttore interruttore)throws SQLException, ClassNotFoundException{

		// Clears stato_manuale for this device's row, matched by id and device type. This ends the
		// manual override that eseguiLogica reads.
		String query = "UPDATE zigbee_configurazioneDispositivo SET stato_manuale = NULL WHERE id_dispositivo = " + interruttore.getId() + " AND tipo_dispositivo = '" + interruttore.getDeviceType() + "'";
		Commands.dbInsertUpdateZigbee(query);
	}

	// Controllo presenza elementi nell'Array degli interruttori
	public boolean presenzaInterruttore(Interruttore interruttore) {
		// Present means non-null with a non-empty name.
		if (interruttore != null && !interruttore.getName().equals(""))
			return true;
		else
			return false;
	}
}
