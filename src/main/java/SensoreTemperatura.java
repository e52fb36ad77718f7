/*
 * Keeps a temperature sensor's reading in degrees, its battery level and its reachability. These
 * are parsed from the gateway JSON at construction and at every refresh, and changed is set
 * whenever a value differs from the stored one.
 */
import org.json.simple.JSONObject;

/**
 * Sensore di temperatura (ZHATemperature): state.temperature in centesimi di grado, config.battery e
 * config.reachable.
 */
public class SensoreTemperatura extends Dispositivo {

	private double temperatura;
	private int battery;
	private Boolean reachable;

	public SensoreTemperatura(JSONObject obj, DeviceDiscover cmd, String id) {
		super(obj, cmd, "sensors", id);
		this.parseJson(obj);
	}

	// ----- Getter ----- //
	public double getTemperatura() { return temperatura; }

	public int getBattery() { return battery; }

	@Override
	public String getIotType() { return "sensoreTemperatura"; }

	// ---------- //

	@Override
	public void parseJson(JSONObject sensor) {
		JSONObject stateObj = (JSONObject) sensor.get("state");
		JSONObject configObj = (JSONObject) sensor.get("config");
		// The gateway gives hundredths of a degree, so 2600 becomes 26.0. Dividing a double keeps
		// the fraction, so 2655 gives 26.55.
		this.temperatura = aggiorna(this.temperatura, ((Number) stateObj.get("temperature")).doubleValue() / 100);
		this.battery = aggiorna(this.battery, ((Number) configObj.get("battery")).intValue());
		this.reachable = aggiornaReachable(this.reachable, (Boolean) configObj.get("reachable"));
	}

	@Override
	public String getLog() {
		return "Temperatura=" + this.temperatura + " Batteria=" + this.battery + " Reachable=" + this.reachable;
	}

	@Override
	public String getStringNewjest() {
		// For example "Temperatura=26.0;Batteria=100;Reachable=true".
		return this.getLog().replace(' ', ';');
	}
}
