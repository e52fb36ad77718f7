import java.io.IOException;

import javax.mail.MessagingException;

import org.json.simple.JSONObject;

/**
 * Sirena: un dispositivo "lights" del gateway che si accende come un interruttore.
 */
public class Sirena extends Interruttore {

	public Sirena(JSONObject obj, DeviceDiscover cmd, String id) throws IOException {
		super(obj, cmd, id);
		this.setIotType("sirena");
	}

	// Accendo la sirena
	public void accendiSirena() throws IOException, MessagingException {
		this.accendi();
	}
}
