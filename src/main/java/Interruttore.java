/*
 * Models a switchable light device that is built from a bridge JSON object. That object must hold
 * a "state" entry with boolean "on" and "reachable" values. The on and reachable values are
 * stored, and setChanged(true) is raised when they move. The first time a device turns up offline,
 * a log entry is written. accendi and spegni send a PUT to /lights/{id}/state through the command
 * object and only then record the new state locally.
 */
import java.io.IOException;

import javax.mail.MessagingException;

import org.json.simple.JSONObject;

public class Interruttore extends Dispositivo {

	/**
	 * Both are boxed and start null until parseJson fills them. setReachable relies on that null
	 * to spot the first reading.
	 */
	protected Boolean stato;
	protected Boolean reachable;
	private String iotType;
	private String statoToString;
	private String accesoManualmente;

	public Interruttore(JSONObject obj, DeviceDiscover cmd, String id) throws IOException {
		super(obj, cmd, "lights", id);
		this.parseJson(obj);
		this.setIotType("interruttore");

	}

	// ----- Getter e Setter ----- //
	public Boolean getStato() { return stato; }

	public void setStato(Boolean stato) {
		// Controllo il cambiamento di stato
		if (this.getStato() != stato) {
			this.setChanged(true);
		}
		this.stato = stato;
		this.setStatoToString();
	}

	public String getStatoToString() { return statoToString; }

	public void setStatoToString() {
		if (this.stato)
			this.statoToString = "acceso";
		else
			this.statoToString = "spento";
	}

	public Boolean getReachable() { return reachable; }

	public void setReachable(Boolean reachable) {
		// First reading: the stored value is forced to true and changed is raised. A device first
		// seen offline is therefore compared as true against false and logged as offline.
		if (this.getReachable() == null) {
			this.reachable = true;
			this.setChanged(true);
		}

		// Controllo la raggiungibilita del dispotivo
		if (this.getReachable() != reachable) {
			this.setChanged(true);
		}

		// The changed flag may already have been raised by setStato, which parseJson calls just
		// before this. So a state change on an offline device also writes the offline log.
		if (this.getChanged() && !reachable) {
			ReachableControl();
		}

		this.reachable = reachable;
	}

	public void setIotType(String iotType) {
		this.iotType = iotType;
	}

	@Override
	public String getIotType() {
		return this.iotType;
	}

	public String getAccesoManualmente() { return accesoManualmente; }

	public void setAccesoManualmente(String accesoManualmente) { this.accesoManualmente = accesoManualmente; }

	// ---------- //

	// Accendo l'interruttore
	public void accendi() throws IOException, MessagingException {

		String mode = "PUT";
		String url = "/lights/" + super.getId() + "/state";
		String body = "{ \"on\":  true }";

		// The local state is updated only after the command call returns. If that call throws,
		// stato keeps its old value.
		this.getCmd().CommandLuce(mode, url, body);
		this.setStato(true);

	}

	// Spengo l'interruttore
	public void spegni() throws IOException, MessagingException {

		String mode = "PUT";
		String url = "/lights/" + super.getId() + "/state";
		String body = "{ \"on\":  false }";

		this.getCmd().CommandLuce(mode, url, body);
		this.setStato(false);

	}

	// Parse Json dell'interruttore
	@Override
	public void parseJson(JSONObject light) {
		// Recupero l'oggetto "state"
		JSONObject stateObj = (JSONObject) light.get("state");

		// Recupero il valore "on"
		Boolean stateOn = (Boolean) stateObj.get("on");

		// Recupero il valore "reachable"
		Boolean Breachable = (Boolean) stateObj.get("reachable");

		// Imposto i valori
		this.setStato(stateOn);
		this.setReachable(Breachable);

	}

	@Override
	public String getLog() {
		return "Stato=" + this.getStato() + " Reachable=" + this.getReachable();
	}

	@Override
	public String getStringNewjest() {
		return "Stato=" + this.getStato() + ";Reachable=" + this.getReachable();
	}

	// --------- Controllo raggiungibilità ---------//
	public void ReachableControl() {
		Commands.scriviLogDisp("Il dispositivo " + this.getName() + " è offline.");
	}
}
