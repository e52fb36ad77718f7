import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * Base dei dispositivi del gateway: id e tipo ("lights" o "sensors") con cui il gateway li indirizza,
 * nome, e il flag changed che segnala un valore cambiato dall'ultimo aggiornamento.
 */
public abstract class Dispositivo {

	private String id;
	private String name;
	private String deviceType;
	private DeviceDiscover cmd;
	private boolean changed;

	public Dispositivo(JSONObject obj, DeviceDiscover cmd, String deviceType, String id) {
		this.id = id;
		this.name = (String) obj.get("name");
		this.cmd = cmd;
		this.deviceType = deviceType;
	}

	// ----- Getter e Setter ----- //
	public String getId() { return id; }

	public String getName() { return name; }

	public DeviceDiscover getCmd() { return cmd; }

	public boolean getChanged() { return changed; }

	public void setChanged(boolean changed) { this.changed = changed; }

	public String getDeviceType() { return deviceType; }

	// ---------- //

	public String getStringLog() {
		return getName() + " " + getLog();
	}

	// Valore letto dal gateway: se è diverso dal precedente segno il cambiamento
	protected <T> T aggiorna(T vecchio, T nuovo) {
		if (!Objects.equals(vecchio, nuovo))
			setChanged(true);
		return nuovo;
	}

	// Raggiungibilità dei sensori: se è cambiato qualcosa e il sensore è offline lo scrivo nel log
	protected Boolean aggiornaReachable(Boolean vecchio, Boolean nuovo) {
		aggiorna(vecchio, nuovo);
		if (getChanged() && !nuovo)
			Commands.scriviLogDisp("Il dispositivo " + getName() + " è offline.");
		return nuovo;
	}

	public abstract String getIotType();

	public abstract void parseJson(JSONObject obj);

	public abstract String getLog();

	public abstract String getStringNewjest();
}
