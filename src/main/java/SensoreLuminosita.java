/*
 * Keeps a light-level sensor's lux, battery level and reachability from the gateway JSON, parsed
 * in the constructor and on every refresh. A value that differs from the stored one sets changed,
 * and aggiornaReachable logs reachability that has turned false.
 */
import org.json.simple.JSONObject;

/**
 * Sensore di luminosità (ZHALightLevel): state.lux, config.battery e config.reachable.
 */
public class SensoreLuminosita extends Dispositivo {

	private int luminosita;
	private int battery;
	private Boolean reachable;

	public SensoreLuminosita(JSONObject obj, DeviceDiscover cmd, String id) {
		super(obj, cmd, "sensors", id);
		this.parseJson(obj);
	}

	// ----- Getter ----- //
	public int getLuminosita() { return luminosita; }

	public int getBattery() { return battery; }

	public Boolean getReachable() { return reachable; }

	@Override
	public String getIotType() { return "sensoreLuminosita"; }

	// ---------- //

	@Override
	public void parseJson(JSONObject sensor) {
		JSONObject stateObj = (JSONObject) sensor.get("state");
		JSONObject configObj = (JSONObject) sensor.get("config");
		// Reading through Number accepts both integer and decimal JSON values. intValue truncates,
		// so 120.7 lux is stored as 120.
		this.luminosita = aggiorna(this.luminosita, ((Number) stateObj.get("lux")).intValue());
		this.battery = aggiorna(this.battery, ((Number) configObj.get("battery")).intValue());
		this.reachable = aggiornaReachable(this.reachable, (Boolean) configObj.get("reachable"));
	}

	@Override
	public String getLog() {
		return "Luminosita=" + this.luminosita + " Batteria=" + this.battery + " Reachable=" + this.reachable;
	}

	@Override
	public String getStringNewjest() {
		// Every space becomes a semicolon, for example
		// "Luminosita=120;Batteria=100;Reachable=true".
		return this.getLog().replace(' ', ';');
	}
}
