/*
 * Models one light that Dispositivo registers under "lights" with an id. The constructor passes
 * the JSON upward, reads its state object into the fields and tags the device "luce". setStato,
 * setColor, setBrightness and setReachable raise the inherited changed flag when the new value
 * differs from the stored one. The command methods send a PUT with a small JSON body to
 * /lights/<id>/state through getCmd().CommandLuce and store the new value only after that call
 * returns, so a thrown exception leaves the fields untouched. A Timer field lets startColorLoop
 * repeat random hue changes until stopColorLoop cancels it.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.MessagingException;

import org.json.simple.JSONObject;

public class Luce extends Dispositivo {

	private Timer t;
	protected Boolean stato;
	private int color;
	private int luceTemperature;
	private int brightness;
	protected Boolean reachable;
	private String iotType;

	/**
	 * Labels for stato and color; colorToString stays null until a labelled hue is set.
	 */
	private String statoToString;
	private String colorToString;
	/**
	 * Only these two hues get a label in setColorToString.
	 */
	private int coloreRosso = 400;
	private int coloreBlu = 42500;

	public Luce(JSONObject obj, DeviceDiscover dd, String id) throws IOException {
		super(obj, dd, "lights", id);
		// The first parse raises the changed flag whenever on is present, since setStato compares
		// against a null stato and setReachable against a null reachable.
		parseJson(obj);
		setIotType("luce");
	}

	public Boolean getStato() {
		return stato;
	}

	public void setStato(Boolean stato) {
		if (getStato() != stato)
			setChanged(true);
		this.stato = stato;
		setStatoToString();
	}

	public String getStatoToString() {
		return statoToString;
	}

	/**
	 * stato must be non-null here, because the if unboxes it.
	 */
	public void setStatoToString() {
		if (stato)
			statoToString = "accesa";
		else
			statoToString = "spenta";
	}

	public int getLuceTemperature() {
		return luceTemperature;
	}

	public void setLuceTemperature(int luceTemperature) {
		this.luceTemperature = luceTemperature;
	}

	public void setIotType(String iotType) {
		this.iotType = iotType;

	}

	@Override
	public String getIotType() {
		return iotType;
	}

	public Boolean getReachable() {
		return reachable;
	}

	/**
	 * A null previous value is stored as true and counts as a change. ReachableError runs when
	 * something changed and the new value is offline.
	 */
	public void setReachable(Boolean reachable) {
		if (getReachable() == null) {
			this.reachable = true;
			setChanged(true);
		}
		if (getReachable() != reachable)
			setChanged(true);
		if (getChanged() && !reachable) {
			ReachableError();
		}
		this.reachable = reachable;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int colore) {
		if (getColor() != colore)
			setChanged(true);
		this.color = colore;
		setColorToString();
	}

	public String getColorToString() {
		return colorToString;
	}

	/**
	 * There is no else, so any other hue keeps the last label: 400 followed by 30000 still reads
	 * "rossa".
	 */
	public void setColorToString() {
		if (color == coloreRosso)
			colorToString = "rossa";
		if (color == coloreBlu)
			colorToString = "blu";
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int bri) {
		if (getBrightness() != bri)
			setChanged(true);
		this.brightness = bri;
	}

	public void accendi() throws IOException, MessagingException {
		String mode = "PUT";
		String url = "/lights/" + getId() + "/state";
		String body = "{ \"on\":  true}";
		getCmd().CommandLuce(mode, url, body);
		// Stored only after CommandLuce returns, so a failed request leaves stato and the changed
		// flag as they were.
		setStato(true);
	}

	public void spegni() throws IOException, MessagingException {
		String mode = "PUT";
		String url = "/lights/" + getId() + "/state";
		String body = "{ \"on\":  false}";
		getCmd().CommandLuce(mode, url, body);
		setStato(false);
	}

	public void cambiaColore(int colore) throws IOException, MessagingException {
		// accendo la luce se è spenta
		if (getStato() == false)
			accendi();
		// The colour is stored only after CommandLuce returns. For colore 400 the body is
		// { "hue":  400 }.
		String mode = "PUT";
		String url = "/lights/" + getId() + "/state";
		String body = "{ \"hue\":  " + colore + " }";
		getCmd().CommandLuce(mode, url, body);
		setColor(colore);
	}

	public void cambiaBrightness(int brightness) throws IOException, MessagingException {
		// accendo la luce se è spenta
		if (getStato() == false)
			accendi();
		String mode = "PUT";
		String url = "/lights/" + getId() + "/state";
		String body = "{ \"bri\":  " + brightness + " }";
		getCmd().CommandLuce(mode, url, body);
		setBrightness(brightness);
	}

	public void cambiaTemperatura(int ct) throws IOException, MessagingException {
		// accendo la luce se è spenta
		if (getStato() == false)
			accendi();
		String mode = "PUT";
		String url = "/lights/" + getId() + "/state";
		String body = "{ \"ct\":  " + ct + " }";
		getCmd().CommandLuce(mode, url, body);
		// setLuceTemperature raises no changed flag, so a ct change alone does not mark the device
		// changed.
		setLuceTemperature(ct);
	}

	public void startColorLoop() {
		// cambia la luce in un colore a caso ogni 1,5 secondi
		if (t == null) {
			t = new Timer();
			t.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					int colore = 0;
					Random rnd = new Random();
					// Yields 0 to 65534; cambiaColore also switches the light on if it is off.
					colore = rnd.nextInt(65535);
					// Errors are dropped because an exception escaping run would end the Timer
					// thread and stop the loop.
					try {
						cambiaColore(colore);
					} catch (IOException | MessagingException e) {
					}
				}
			}, 1500, 1500);
		}
	}

	public void stopColorLoop() {
		if (t != null)
			t.cancel();
		// Nulling t lets a later startColorLoop build a fresh Timer, since a cancelled Timer
		// cannot schedule tasks again.
		t = null;
	}

	@Override
	public void parseJson(JSONObject light) {
		// on, reachable and bri are read unconditionally, while hue and ct are read only when
		// present. Numbers pass through toString and parseInt, so a Long from the parser works.
		JSONObject stateObj = (JSONObject) light.get("state");
		Boolean stateOn = (Boolean) stateObj.get("on");
		Boolean Breachable = (Boolean) stateObj.get("reachable");
		setStato(stateOn);
		setReachable(Breachable);
		Object hue = stateObj.get("hue");
		if (hue != null)
			setColor(Integer.parseInt(hue.toString()));
		Object bri = stateObj.get("bri");
		setBrightness(Integer.parseInt(bri.toString()));
		Object objCt = stateObj.get("ct");
		if (objCt != null) {
			setLuceTemperature(Integer.parseInt(objCt.toString()));
		}
	}

	public void ReachableError() {
		Commands.scriviLogDisp("il dispositivo " + this.getName() + " è offline");
	}

	@Override
	public String getLog() {
		return "Stato=" + this.getStato() + " Colore=" + this.getColor() + " Luminosita=" + this.getBrightness()
				+ " ColorTemperature=" + this.getLuceTemperature() + " Reachable=" + this.getReachable();
	}

	@Override
	public String getStringNewjest() {
		return "Stato=" + this.getStato() + ";Colore=" + this.getColor() + ";Luminosita=" + this.getBrightness()
				+ ";ColorTemperature=" + this.getLuceTemperature() + ";Reachable=" + this.getReachable();
	}
}
