/*
 * Runs the control logic of a server room on each pass. eseguiLogica first calls refreshConf,
 * which reloads values through Commands, reads the current hour and the working-range check, and
 * mails about low batteries. It then weighs each temperature sensor against each contact sensor.
 * With the contact closed, the temperature chooses the switch state and the light colour: above
 * tempMax the switch goes on and the light red, below tempMin the switch goes off, and in between
 * the colour follows the current switch. With the contact open, switches are turned off and an
 * ALERT or END mail follows. At or above tempAlta an ALARM mail goes out and sirens are switched
 * on.
 */
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

import org.json.simple.parser.ParseException;

public class SalaServer extends Logica {
	/**
	 * Static, so one value per mail kind is shared by every SalaServer instance. Each is handed to
	 * invioMail with its interval and replaced by the value it returns. All temperature sensors
	 * share dataMailBattery1 and all contact sensors share dataMailBattery2.
	 */
	private static long dataMailOk = 0;
	private static long dataMailAlert = 0;
	private static long dataMailAlarm = 0;
	private static long dataMailEnd = 0;
	private static long dataMailBattery1 = 0;
	private static long dataMailBattery2 = 0;
	/**
	 * Filled one entry at a time by the setLista* methods and emptied by resetArray. Entries may
	 * be null or have an empty name, which presenzaLuce and presenzaInterruttore treat as absent.
	 */
	private ArrayList<Luce> listaLuce = new ArrayList<Luce>();
	private ArrayList<Interruttore> listaInterruttore = new ArrayList<Interruttore>();
	private ArrayList<SensoreTemperatura> listaSensoreTemperatura = new ArrayList<SensoreTemperatura>();
	private ArrayList<SensoreContatto> listaSensoreContatto = new ArrayList<SensoreContatto>();
	private ArrayList<Sirena> listaSirena = new ArrayList<Sirena>();
	/**
	 * The contact-closed logic compares readings with tempMin and tempMax, and tempAlta triggers
	 * the alarm; the constructor sets defaults of 24, 28 and 30.
	 */
	private double tempMax;
	private double tempMin;
	private double tempAlta;
	/**
	 * Hues passed to gestioneLuce, which treats a colour of 0 as leaving the light's colour as it
	 * is.
	 */
	private int coloreRosso;
	private int coloreBlu;
	/**
	 * Handed to invioMail with the matching timestamp, counted in milliseconds: 3600 * 1000 is one
	 * hour and 43200 * 1000 is twelve hours.
	 */
	private int intervalloNotificaOk;
	private int intervalloNotificaAlert;
	private int intervalloNotificaAlarm;
	private int intervalloNotificaEnd;
	private int intervalloNotificaBattery1;
	private int intervalloNotificaBattery2;
	/**
	 * Whole hours, 8 to 12 by default. eseguiLogica compares orarioAttuale with them inclusively,
	 * so hour 12 still counts as working time.
	 */
	private int orarioInizioLavoro;
	private int orarioFineLavoro;
	/**
	 * Scratch text shared by the notification methods, each of which sets these fields just before
	 * its log or mail call.
	 */
	private String corpoMail;
	private String oggettoMail;
	private String corpoLog;
	/**
	 * Both are set by refreshConf at the start of each pass; controlloRangeLavoro comes from
	 * checkOrarioLavoro and decides whether the OK report goes out.
	 */
	private int orarioAttuale;
	private boolean controlloRangeLavoro;
	private String nomeAmbiente;

	private Commands com = new Commands();
	private Config conf = new Config();

	// GETTER SETTER
	public double getTempMax() {
		return tempMax;
	}

	public void setTempMax(double tempMax) {
		this.tempMax = tempMax;
	}

	public double getTempMin() {
		return tempMin;
	}

	public void setTempMin(double tempMin) {
		this.tempMin = tempMin;
	}

	public double getTempAlta() {
		return tempAlta;
	}

	public void setTempAlta(double tempAlta) {
		this.tempAlta = tempAlta;
	}

	public int getOrarioInizioLavoro() {
		return orarioInizioLavoro;
	}

	public void setOrarioInizioLavoro(int orarioInizioLavoro) {
		this.orarioInizioLavoro = orarioInizioLavoro;
	}

	public int getOrarioFineLavoro() {
		return orarioFineLavoro;
	}

	public void setOrarioFineLavoro(int orarioFineLavoro) {
		this.orarioFineLavoro = orarioFineLavoro;
	}

	public ArrayList<Luce> getListaLuce() {
		return listaLuce;
	}

	public void setListaLuce(Luce luce) {
		listaLuce.add(luce);
	}

	public ArrayList<Interruttore> getListaInterruttore() {
		return listaInterruttore;
	}

	public void setListaInterruttore(Interruttore interruttore) {
		listaInterruttore.add(interruttore);
	}

	public ArrayList<SensoreTemperatura> getListaSensoreTemperatura() {
		return listaSensoreTemperatura;
	}

	public void setListaSensoreTemperatura(SensoreTemperatura sensoreTemperatura) {
		listaSensoreTemperatura.add(sensoreTemperatura);
	}

	public ArrayList<SensoreContatto> getListaSensoreContatto() {
		return listaSensoreContatto;
	}

	public void setListaSensoreContatto(SensoreContatto sensoreContatto) {
		listaSensoreContatto.add(sensoreContatto);
	}

	public ArrayList<Sirena> getListaSirena() {
		return listaSirena;
	}

	public void setListaSirena(Sirena sirena) {
		listaSirena.add(sirena);
	}

	public void resetArray() {
		listaLuce.clear();
		listaInterruttore.clear();
		listaSensoreTemperatura.clear();
		listaSensoreContatto.clear();
		listaSirena.clear();
	}

	public int getColoreRosso() {
		return coloreRosso;
	}

	public void setColoreRosso(int coloreRosso) {
		this.coloreRosso = coloreRosso;
	}

	public int getColoreBlu() {
		return coloreBlu;
	}

	public void setColoreBlu(int coloreBlu) {
		this.coloreBlu = coloreBlu;
	}

	public int getIntervalloNotificaOk() {
		return intervalloNotificaOk;
	}

	public void setIntervalloNotificaOk(int intervalloNotificaOk) {
		this.intervalloNotificaOk = intervalloNotificaOk;
	}

	public int getIntervalloNotificaAlert() {
		return intervalloNotificaAlert;
	}

	public void setIntervalloNotificaAlert(int intervalloNotificaAlert) {
		this.intervalloNotificaAlert = intervalloNotificaAlert;
	}

	public int getIntervalloNotificaAlarm() {
		return intervalloNotificaAlarm;
	}

	public void setIntervalloNotificaAlarm(int intervalloNotificaAlarm) {
		this.intervalloNotificaAlarm = intervalloNotificaAlarm;
	}

	public int getIntervalloNotificaEnd() {
		return intervalloNotificaEnd;
	}

	public void setIntervalloNotificaEnd(int intervalloNotificaEnd) {
		this.intervalloNotificaEnd = intervalloNotificaEnd;
	}

	public SalaServer(Ambiente ambiente) throws IOException, MalformedURLException, ParseException, AddressException,
			MessagingException, SQLException, ClassNotFoundException, Exception {
		// Uses the shared DeviceDiscover; the defaults below can be replaced later through the
		// setters.
		super(ambiente, DeviceDiscover.getDeviceDiscover());
		nomeAmbiente = ambiente.getNome();
		this.tempMax = 28;
		this.tempMin = 24;
		this.tempAlta = 30;
		this.coloreRosso = 400;
		this.coloreBlu = 30000;
		this.intervalloNotificaOk = 3600 * 1000;
		this.intervalloNotificaAlert = 3600 * 1000;
		this.intervalloNotificaAlarm = 3600 * 1000;
		this.intervalloNotificaEnd = 3600 * 1000;
		this.intervalloNotificaBattery1 = 43200 * 1000;
		this.intervalloNotificaBattery2 = 43200 * 1000;
		this.orarioInizioLavoro = 8;
		this.orarioFineLavoro = 12;
	}

	@Override
	public void refreshConf() {
		// On a failure orarioAttuale and controlloRangeLavoro keep the values from the previous
		// pass.
		try {
			long dataInizio = System.currentTimeMillis();
			// refresh delle conf salaServer
			com.getDbValueDispAmbienteSalaServer(ambiente, getDd());
			orarioAttuale = conf.getOrarioAttuale();
			controlloRangeLavoro = getDd().checkOrarioLavoro(orarioInizioLavoro, orarioFineLavoro);

			// A sensor at or below 10% battery produces a BATTERY mail. An exception in any check
			// jumps to the catch and skips the remaining sensors for this pass.
			for (SensoreTemperatura sensoreTemperatura : listaSensoreTemperatura) {
				controlloBatteriaSensTemp(sensoreTemperatura);
			}
			for (SensoreContatto sensoreContatto : listaSensoreContatto) {
				controlloBatteriaContatto(sensoreContatto);
			}

			Commands.scriviLogDebug(
					"A fare il refreshConf della SalaServer ha impiegato: " + (System.currentTimeMillis() - dataInizio));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void eseguiLogica() throws IOException, AddressException, MessagingException {
		long dataInizio = System.currentTimeMillis();
		// refreshConf runs first so the hour, the working-range flag and the battery mails are
		// current before the temperature checks. It catches its own exceptions, so it never throws
		// here.
		refreshConf();
		for (SensoreTemperatura sensoreTemperatura : listaSensoreTemperatura) {
			if (sensoreTemperatura != null) {
				// Controllo sui contatti e successivamente sulla temperatura
				for (SensoreContatto sensoreContatto : listaSensoreContatto) {
					// True when the contact is absent or not signalled. With tempMin 24 and
					// tempMax 28, a reading of 29 goes to tempMax, 23 to tempMin and 26 to
					// tempCompresa; 24 and 28 themselves count as in range.
					if (controlloContatto(sensoreContatto)) {
						if (sensoreTemperatura.getTemperatura() > tempMax) {
							tempMax(sensoreTemperatura);
						}
						if (sensoreTemperatura.getTemperatura() < tempMin) {
							tempMin(sensoreTemperatura);
						}
						if ((sensoreTemperatura.getTemperatura() >= tempMin)
								&& (sensoreTemperatura.getTemperatura() <= tempMax)) {
							tempCompresa(sensoreTemperatura);
						}
					} else {
						// Contatto aperto
						gestioneInterruttore(0, false, sensoreTemperatura);
						// ALERT is sent only inside working hours at or above tempMax. At hour 10,
						// a reading of 28 mails and 27 does not; hour 14 takes the END branch
						// below whatever the temperature.
						if ((orarioAttuale >= orarioInizioLavoro && orarioAttuale <= orarioFineLavoro)
								&& sensoreTemperatura.getTemperatura() >= tempMax) {
							notificaLogica(true);
						}
						if (!(orarioAttuale >= orarioInizioLavoro && orarioAttuale <= orarioFineLavoro)) {
							notificaLogica(false);
						}
					}

				}
				// Checked after the contact loop and independent of any contact, so a reading of
				// 30 raises the alarm even with the door open.
				if (sensoreTemperatura.getTemperatura() >= tempAlta) {
					tempAlta();
				}
			} else {
				// A null entry in the sensor list lands here; this ALERT shares dataMailAlert with
				// the other ALERT mails.
				corpoMail = "Non ho sensori di temperatura da monitorare, " + "\n" + "ho finito il mio lavoro.";
				oggettoMail = "ALERT - " + nomeAmbiente;
				dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
						Commands.mail_warning);
			}

		}
		Commands.scriviLogDebug(
				"A eseguire la logica SalaServer ha impiegato: " + (System.currentTimeMillis() - dataInizio));
	}

	// METODI UTILI PER UN CODICE + STRUTTURATO
	public void tempMax(SensoreTemperatura sensoreTemperatura) throws IOException, MessagingException {
		// controllo range 8 alle 12
		gestioneInterruttore(1, true, sensoreTemperatura);
		// The OK report goes out only when checkOrarioLavoro returned false, because
		// notificaControlloLavoro acts only on true.
		notificaControlloLavoro(!controlloRangeLavoro);
	}

	public void tempMin(SensoreTemperatura sensoreTemperatura) throws IOException, MessagingException {
		// Mode 0 with accendiLuce true: the switch is turned off if it is on, and the lights stay
		// on in the colour its stato then shows.
		gestioneInterruttore(0, true, sensoreTemperatura);
		notificaControlloLavoro(!controlloRangeLavoro);
	}

	public void tempCompresa(SensoreTemperatura sensoreTemperatura) throws IOException, MessagingException {
		// Mode 2 leaves the switch as it is and only sets the light colour from its current stato:
		// red when on, blue when off.
		gestioneInterruttore(2, true, sensoreTemperatura);
	}

	public void tempAlta() throws IOException, MessagingException {
		// The text quotes the tempAlta threshold, not the sensor reading.
		corpoMail = "Ho raggiunto i " + tempAlta + " gradi ATTENZIONE.";
		oggettoMail = "ALARM - " + nomeAmbiente;
		dataMailAlarm = com.invioMail(dataMailAlarm, intervalloNotificaAlarm, oggettoMail, corpoMail,
				Commands.mail_warning);
		// accendo tutte le sirene ma le faccio accendere solo una volta, mi salvo lo
		// stato precedentemente per ogni sirena
		for (Sirena sirena : listaSirena) {
			// Sirens already on are left alone, so each is switched on only once per alarm. An
			// unreachable siren mails only while its changed flag is set; one the gateway lacks is
			// skipped.
			if (sirena == null)
				continue;
			if (sirena.getReachable()) {
				if (!sirena.getStato()) {
					sirena.accendiSirena();
					com.scriviLogLogica(ambiente.getNome() + " " + sirena.getStringLog());
				}
			} else if (sirena.getChanged()) {
				com.scriviLogLogica("Ho provato ad accendere la sirena ma non è online: " + sirena.getName());
				corpoMail = "Ho provato a impostare la sirena ma non è online";
				oggettoMail = "ALERT - " + nomeAmbiente;
				dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
						Commands.mail_warning);
			}

		}
	}

	/**
	 * accendiInterruttore 1 turns reachable switches on, 0 turns them off, and any higher value
	 * leaves them alone; accendiLuce goes on to gestioneLuce. With an empty switch list no light
	 * is touched.
	 */
	public void gestioneInterruttore(int accendiInterruttore, boolean accendiLuce, SensoreTemperatura sensoreTemperatura)
			throws AddressException, MessagingException, NoSuchProviderException, IOException {
		for (Interruttore interruttore : listaInterruttore) {
			if (presenzaInterruttore(interruttore)) {
				if (interruttore.getReachable()) {
					// Gestione Interruttore
					if (accendiInterruttore <= 1) {
						// A command is sent only when the stored stato differs, so repeated passes
						// send no request and write no log.
						if ((accendiInterruttore == 1) && interruttore.getStato() == false) {
							interruttore.accendi();
							com.scriviLogLogica(ambiente.getNome() + " " + interruttore.getStringLog());
						}
						if ((accendiInterruttore == 0) && interruttore.getStato() == true) {
							interruttore.spegni();
							com.scriviLogLogica(ambiente.getNome() + " " + interruttore.getStringLog());
						}
						// The colour follows the stato read after those commands: on gives
						// coloreRosso, off gives coloreBlu.
						if (interruttore.getStato()) {
							gestioneLuce(accendiLuce, coloreRosso);
						} else {
							gestioneLuce(accendiLuce, coloreBlu);
						}
					} else {
						if (interruttore.getStato()) {
							gestioneLuce(accendiLuce, coloreRosso);
						} else {
							gestioneLuce(accendiLuce, coloreBlu);
						}
					}
				} else {
					if (interruttore.getChanged()) {
						com.scriviLogLogica("Ho provato ad accendere l'interruttore ma non è online: " + interruttore.getName());
						oggettoMail = "ALERT - " + nomeAmbiente;
						corpoMail = "Ho provato ad accendere l'interruttore ma non è online: " + interruttore.getName();
						dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
								Commands.mail_warning);
					}
				}
			} else {
				// Interruttore non presente, gestisco la luce in base alla temperatura
				if (sensoreTemperatura.getTemperatura() >= tempMax) {
					gestioneLuce(true, coloreRosso);
				} else {
					gestioneLuce(true, coloreBlu);
				}
			}
		}
	}

	public void gestioneLuce(boolean accendiLuce, int coloreLuce)
			throws AddressException, MessagingException, NoSuchProviderException, IOException {
		// Null or unnamed lights are skipped. Each light is handled on its own, so one offline
		// light does not stop the rest.
		for (Luce luce : listaLuce) {
			if (presenzaLuce(luce)) {
				// Condizioni normali per far accendere o spegnere tutte le luci
				if (luce.getReachable()) {
					// controllo se la luce sia online prima di provare ad accenderla
					if (accendiLuce) {
						// controllo se sia spenta e
						// successivamente imposto il colore della luce per lavoro
						if (!luce.getStato()) {
							// accendi sets stato to true after its request, so the colour check
							// below passes in the same loop.
							luce.accendi();
							com.scriviLogLogica(ambiente.getNome() + " " + luce.getStringLog());
						}
						// A light that is off and showing 30000, asked for 400, is first switched
						// on and then changed to 400. A coloreLuce of 0 skips the change.
						if (luce.getStato() == true && coloreLuce != 0 && luce.getColor() != coloreLuce) {
							luce.cambiaColore(coloreLuce);
							// After a colour change, the shared OK timestamp is set back to 0
							// before the next invioMail call for OK mails reads it.
							dataMailOk = 0;
							com.scriviLogLogica(ambiente.getNome() + " " + luce.getStringLog());
						}
					} else {
						if (luce.getStato())
						{
							luce.spegni();
							com.scriviLogLogica(ambiente.getNome() + " " + luce.getStringLog());
						}
					}
				} else {
					// luce offline
					if (luce.getChanged()) {
						com.scriviLogLogica("Ho provato ad accendere la luce ma non è online: " + luce.getName());
						corpoMail = "Ho provato a spegnere la luce ma non è online: " + luce.getName();
						oggettoMail = "ALERT - " + nomeAmbiente;
						dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
								Commands.mail_warning);
					}
				}
			}
		}
	}

	public boolean presenzaInterruttore(Interruttore interruttore) {
		boolean interruttorePresente;
		// An empty name counts as absent, just like null; the short-circuit || calls getName only
		// on a non-null switch.
		if (interruttore == null || interruttore.getName().equals("")) {
			interruttorePresente = false;
		} else {
			interruttorePresente = true;
		}
		return interruttorePresente;
	}

	public boolean presenzaLuce(Luce luce) {
		boolean lucePresente;
		if (luce == null || luce.getName().equals("")) {
			lucePresente = false;
		} else {
			lucePresente = true;
		}
		return lucePresente;
	}

	/**
	 * An absent contact sensor returns true, so eseguiLogica treats it like a closed contact and
	 * runs the temperature logic.
	 */
	public boolean controlloContatto(SensoreContatto sensoreContatto) {
		boolean contattoStato = this.presenzaContatto(sensoreContatto);
		// false solo se il contatto è presente e segnala il contatto
		if (contattoStato && sensoreContatto.getContatto()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean presenzaContatto(SensoreContatto sensoreContatto) {
		boolean contattoPresente;
		// An unreachable sensor counts as present whatever its name.
		if (sensoreContatto != null && (!sensoreContatto.getName().equals("") || !sensoreContatto.getReachable())) {
			contattoPresente = true;
		} else {
			contattoPresente = false;
		}
		return contattoPresente;
	}

	public void controlloBatteriaSensTemp(SensoreTemperatura sensoreTemperatura)
			throws AddressException, MessagingException, NoSuchProviderException, IOException, ClassNotFoundException {
		// Controllo batterie sensori della temperatura
		if (sensoreTemperatura.getBattery() <= 10) {
			// The threshold is inclusive: 10% mails and 11% does not. The position is looked up by
			// name only when the mail is built.
			String posizioneDisp = com.selectPosizioneDisp(sensoreTemperatura.getName());
			corpoMail = "La batteria del dispositivo: " + sensoreTemperatura.getName() + " è scarica ("
					+ sensoreTemperatura.getBattery() + "%)" + "\n" + "Il dispostivo si trova: " + posizioneDisp;
			oggettoMail = "BATTERY - " + nomeAmbiente;
			dataMailBattery1 = com.invioMail(dataMailBattery1, intervalloNotificaBattery1, oggettoMail, corpoMail,
					Commands.mail_warning);
		}
	}

	public void controlloBatteriaContatto(SensoreContatto sensoreContatto)
			throws AddressException, MessagingException, NoSuchProviderException, IOException, ClassNotFoundException {
		// Controllo batterie sensori contatto
		if (sensoreContatto.getBattery() <= 10) {
			// Same check as for temperature sensors, but with dataMailBattery2 and
			// intervalloNotificaBattery2, so the two kinds of battery mail are timed apart.
			String posizioneDisp = com.selectPosizioneDisp(sensoreContatto.getName());
			corpoMail = "La batteria del dispositivo: " + sensoreContatto.getName() + " è scarica ("
					+ sensoreContatto.getBattery() + "%)" + "\n" + "Il dispostivo si trova: " + posizioneDisp;
			oggettoMail = "BATTERY - " + nomeAmbiente;
			dataMailBattery2 = com.invioMail(dataMailBattery2, intervalloNotificaBattery2, oggettoMail, corpoMail,
					Commands.mail_warning);
		}
	}

	/**
	 * range is true outside working hours: the room's state is logged and mailed as OK, spaced by
	 * intervalloNotificaOk.
	 */
	public void notificaControlloLavoro(boolean range) throws IOException, MessagingException {
		if (range) {
			// A line is added for each present switch and light after the header. The result is
			// logged with the room name and mailed as OK with mail_info instead of mail_warning.
			corpoLog = "Fuori dall'orario di lavoro la sala è sotto controllo:";
			for (Interruttore interruttore : listaInterruttore) {
				if (presenzaInterruttore(interruttore))
					corpoLog += "\n" + interruttore.getStringLog();
			}
			for (Luce luce : listaLuce) {
				if (presenzaLuce(luce))
					corpoLog += "\n" + luce.getStringLog();
			}
			com.scriviLogLogica(ambiente.getNome() + " " + corpoLog);
			corpoMail = corpoLog;
			oggettoMail = "OK - " + nomeAmbiente;
			dataMailOk = com.invioMail(dataMailOk, intervalloNotificaOk, oggettoMail, corpoMail, Commands.mail_info);
		}
	}

	/**
	 * Door contact open: true in working hours at or above tempMax (ALERT), false outside working
	 * hours (END).
	 */
	public void notificaLogica(boolean sceltaNotifica) throws MessagingException, IOException {
		if (sceltaNotifica) {
			// The text quotes tempMax, not the reading. ALERT shares dataMailAlert with the
			// switch, light and siren alerts, while END has its own timestamp.
			corpoLog = "La porta è aperta e la temperatura è di almeno " + tempMax + " gradi.";
			com.scriviLogLogica(ambiente.getNome() + " " + corpoLog);
			corpoMail = corpoLog;
			oggettoMail = "ALERT - " + nomeAmbiente;
			dataMailAlert = com.invioMail(dataMailAlert, intervalloNotificaAlert, oggettoMail, corpoMail,
					Commands.mail_warning);
		} else {
			corpoLog = "La porta è aperta fuori dall'orario di lavoro, ho spento gli interruttori.";
			com.scriviLogLogica(ambiente.getNome() + " " + corpoLog);
			corpoMail = corpoLog;
			oggettoMail = "END - " + nomeAmbiente;
			dataMailEnd = com.invioMail(dataMailEnd, intervalloNotificaEnd, oggettoMail, corpoMail,
					Commands.mail_warning);
		}
	}
}
