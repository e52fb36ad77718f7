/*
 * Holds a door contact's open flag, battery level and reachability. These are read from the
 * gateway JSON in the constructor and again by parseJson on each refresh, and every value passes
 * through aggiorna, which sets changed when it differs from the stored one.
 */
import org.json.simple.JSONObject;

/**
 * Sensore di contatto di una porta (ZHAOpenClose): state.open (true = aperto), config.battery e
 * config.reachable.
 */
public class SensoreContatto extends Dispositivo {

	private boolean contatto;
	private int battery;
	private Boolean reachable;

	public SensoreContatto(JSONObject obj, DeviceDiscover cmd, String id) {
		super(obj, cmd, "sensors", id);
		this.parseJson(obj);
	}

	// ----- Getter ----- //
	public boolean getContatto() { return contatto; }

	public int getBattery() { return battery; }

	public Boolean getReachable() { return reachable; }

	@Override
	public String getIotType() { return "sensoreContatto"; }

	// ---------- //

	@Override
	public void parseJson(JSONObject sensor) {
		JSONObject stateObj = (JSONObject) sensor.get("state");
		JSONObject configObj = (JSONObject) sensor.get("config");
		// The first parse compares against the defaults false, 0 and null, so a sensor that is
		// unreachable from the start is logged offline at creation.
		this.contatto = aggiorna(this.contatto, (Boolean) stateObj.get("open"));
		this.battery = aggiorna(this.battery, ((Number) configObj.get("battery")).intValue());
		this.reachable = aggiornaReachable(this.reachable, (Boolean) configObj.get("reachable"));
	}

	@Override
	public String getLog() {
		return "Aperto=" + this.contatto + " Batteria=" + this.battery + " Reachable=" + this.reachable;
	}

	@Override
	public String getStringNewjest() {
		// For example "Aperto=false;Batteria=100;Reachable=true".
		return this.getLog().replace(' ', ';');
	}
}
