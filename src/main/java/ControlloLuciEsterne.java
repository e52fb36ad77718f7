/*
 * Switches outdoor lights by measured brightness, or by the hour of day when a sensor entry is
 * unusable. eseguiLogica always runs refreshConf first. That reloads this environment's devices,
 * reads the current hour from Config and checks each sensor's battery. Then, for every brightness
 * sensor, it picks on or off and passes the choice to gestioneLuce, which applies it to every
 * light in the list. Sensors or lights that cannot be reached lead to alert mails. The last-sent
 * times for those mails live in static fields, so every instance of the class shares them.
 */
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.AddressException;

import org.json.simple.parser.ParseException;

public class ControlloLuciEsterne extends Logica {

	/**
	 * Static, so every instance shares the last alert and battery mail times. Each one is passed
	 * to Commands.invioMail together with its interval, and the value that call returns replaces
	 * it.
	 */
	private static long dataMailAlert = 0;
	private static long dataMailBattery = 0;

	private String corpoMail;
	private String oggettoMail;

	/**
	 * Hour of the day, taken from Config on each refresh. It is compared against 20–23 and 0–6
	 * when a sensor entry is null or has no name.
	 */
	private int orarioAttuale;
	private String nomeAmbiente;

	private Commands com = new Commands();
	private Config conf;

	/**
	 * Devices are added one at a time through the set methods and removed all at once by
	 * resetArray. The logic works only on what these lists hold.
	 */
	private ArrayList<Luce> listaluce = new ArrayList<Luce>();
	private ArrayList<SensoreLuminosita> listaSensoreLuminosita = new ArrayList<SensoreLuminosita>();

	private int livelloMinimoLux;
	private int intervalloNotificaAlert;
	private int intervalloNotificaBattery;

	// ----- Getter e Setter ----- //
	public ArrayList<Luce> getListaLuce() { return listaluce; }

	public void setListaLuce(Luce luce) { listaluce.add(luce); }

	public ArrayList<SensoreLuminosita> getListaSensoreLuminosita() { return listaSensoreLuminosita; }

	public void setListaSensoreLuminosita(SensoreLuminosita sensoreLuminosita) { listaSensoreLuminosita.add(sensoreLuminosita); }

	public void resetArray() {
		listaluce.clear();
		listaSensoreLuminosita.clear();
	}

	public int getLivelloMinimoLux() { return livelloMinimoLux; }

	public void setLivelloMinimoLux(int livelloMinimoLux) { this.livelloMinimoLux = livelloMinimoLux; }

	public int getIntervalloNotificaAlert() { return intervalloNotificaAlert; }

	public void setIntervalloNotificaAlert(int intervalloNotificaAlert) { this.intervalloNotificaAlert = intervalloNotificaAlert; }

	// ----------- //

	// ----- Metodi di inizializzazione ----- //
	public ControlloLuciEsterne(Ambiente ambiente)
			throws IOException, MalformedURLException, ParseException, AddressException, MessagingException,
			SQLException, ClassNotFoundException, Exception {

		super(ambiente, DeviceDiscover.getDeviceDiscover());
		conf = new Config();

		this.nomeAmbiente = ambiente.getNome();
		// Readings at or below this lux value count as dark.
		this.livelloMinimoLux = 50; // Default
		// One hour, in milliseconds, passed with every alert mail.
		this.intervalloNotificaAlert = 3600000;
		// Twelve hours, in milliseconds, passed with every low-battery mail.
		this.intervalloNotificaBattery = 43200000;

	}

	// Refresh configurazione
	@Override
	public void refreshConf() {
		// Any failure is printed and swallowed. eseguiLogica then carries on with whatever hour
		// and lists are already held.
		try {
			long dataInizio = System.currentTimeMillis();
			// Reloads this environment's devices from the database before the hour is read and the
			// batteries are checked.
			Commands.getDbValueDispAmbienteControlloLuciEsterne(ambiente, super.getDd());
			this.orarioAttuale = conf.getOrarioAttuale();

			for (SensoreLuminosita sensoreLuminosita : listaSensoreLuminosita) {
				this.controlloBatteria(sensoreLuminosita);
			}

			Commands.scriviLogDebug(
					"A fare il refreshConf di ControlloLuciEsterne ha impiegato: " + (System.currentTimeMillis() - dataInizio));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	// ----- Logica ----- //
	@Override
	public void eseguiLogica() throws IOException, AddressException, MessagingException {
		long dataInizio = System.currentTimeMillis();
		refreshConf();

		// Each sensor switches the whole light list. With several sensors, the last one visited
		// decides the final state.
		for (SensoreLuminosita sensoreLuminosita : listaSensoreLuminosita) {
			if (this.presenzaSensoreLuminosita(sensoreLuminosita)) {
				if (sensoreLuminosita.getReachable())
					if (sensoreLuminosita.getLuminosita() <= this.livelloMinimoLux) {
						this.gestioneLuce(true);
					} else {
						this.gestioneLuce(false);
					}
				else {
					com.scriviLogLogica("Il sensore di luminosita non è online: " + sensoreLuminosita.getName());

					// Invio mail
					this.corpoMail = "Il sensore di luminosita non è online: " + sensoreLuminosita.getName();
					this.oggettoMail = "ALERT - " + this.nomeAmbiente;
					this.dataMailAlert = com.invioMail(this.dataMailAlert, this.intervalloNotificaAlert,
							this.oggettoMail, this.corpoMail, Commands.mail_warning);
				}
			} else if ((this.orarioAttuale >= 20 && this.orarioAttuale <= 23)
					|| (this.orarioAttuale >= 0 && this.orarioAttuale <= 6)) {
				this.gestioneLuce(true);
			} else {
				this.gestioneLuce(false);
			}
		}
	}

	/**
	 * Sends a command only when the light's stored state differs from the request. Repeated cycles
	 * therefore neither resend commands nor log again.
	 */
	public void gestioneLuce(boolean accendiLuce)
			throws AddressException, MessagingException, NoSuchProviderException, IOException {

		for (Luce luce : listaluce) {
			if (this.presenzaLuce(luce)) {
				if (luce.getReachable()) {
					if (accendiLuce) {
						if (!luce.getStato()) {
							luce.accendi();
							com.scriviLogLogica(ambiente.getNome() + " " + luce.getStringLog());
						}
					} else {
						if (luce.getStato()) {
							luce.spegni();
							com.scriviLogLogica(ambiente.getNome() + " " + luce.getStringLog());
						}
					}
				} else {
					// An unreachable light is logged and mailed only while the light reports a
					// change. A light that stays offline does not repeat the alert on every cycle.
					if (luce.getChanged()) {
						com.scriviLogLogica("Ho provato ad accendere la luce ma non è online: " + luce.getName());

						// Invio mail
						this.corpoMail = "Ho provato a spegnere la luce ma non è online: " + luce.getName();
						this.oggettoMail = "ALERT - " + this.nomeAmbiente;
						this.dataMailAlert = com.invioMail(this.dataMailAlert, this.intervalloNotificaAlert,
								this.oggettoMail, this.corpoMail, Commands.mail_warning);
					}
				}
			}
		}
	}

	// Controllo presenza elementi nell'array di luci
	public boolean presenzaLuce(Luce luce) {
		// A light counts as present only when it is non-null and its name is not empty. Anything
		// else is skipped without a log entry.
		if (luce != null && !luce.getName().equals(""))
			return true;
		else
			return false;
	}

	// Controllo presenza elementi nell'array di sensori di luminosita
	public boolean presenzaSensoreLuminosita(SensoreLuminosita sensoreLuminosita) {
		if (sensoreLuminosita != null && !sensoreLuminosita.getName().equals(""))
			return true;
		else
			return false;
	}

	/**
	 * Controllo il livello di batteria del dispositivo, sotto una certa soglia
	 * invio notifica della batteria scarica
	 *
	 * @throws AddressException
	 * @throws MessagingException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void controlloBatteria(SensoreLuminosita sensoreLuminosita) throws AddressException, MessagingException,
			NoSuchProviderException, IOException, ClassNotFoundException {
		// The threshold is inclusive: 10% sends a mail, 11% does not. The mail also carries the
		// device position, looked up by the device's name.
		if (sensoreLuminosita.getBattery() <= 10) {

			String posizioneDisp = Commands.selectPosizioneDisp(sensoreLuminosita.getName());

			this.corpoMail = "La batteria del dispositivo: " + sensoreLuminosita.getName() + " è scarica ("
					+ sensoreLuminosita.getBattery() + "%)\nIl dispostivo si trova: " + posizioneDisp;
			this.oggettoMail = "BATTERY - " + this.nomeAmbiente;
			this.dataMailBattery = com.invioMail(this.dataMailBattery, this.intervalloNotificaBattery,
					this.oggettoMail, this.corpoMail, Commands.mail_warning);
		}
	}
}
