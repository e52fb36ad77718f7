/*
 * Runs ControlloLuciEsterne through Main.passaggio using the helpers inherited from ProvaBase. It
 * checks the light's state on the gateway, the subjects of the mails received and the logic log.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

class ControlloLuciEsterneTest extends ProvaBase {

	// Accesa con la luminosità uguale al livello minimo, spenta sopra
	@Test
	void luceSecondoLaLuminosita() throws Exception {
		ambiente(1, "ControlloLuciEsterne", "livelloMinimoLux", "120");
		dispositivo(1, 1, "lights", "luce", "Luce esterna", null);
		dispositivo(1, 1, "sensors", "sensoreLuminosita", "Sensore luminosita", null);

		ArrayList<Logica> logiche = passaggio();
		assertEquals(true, stato("lights", 1, "state", "on"));

		// 121 is one lux above the saved minimum of 120, so the light turns off, and no mail is
		// expected for the change.
		imposta("sensors", 1, "state", "{\"lux\": 121}");
		Main.passaggio(logiche);
		assertEquals(false, stato("lights", 1, "state", "on"));
		assertEquals(List.of(), oggetti());
	}

	@Test
	void sensoreOfflineEBatteriaScarica() throws Exception {
		// A saved 0 replaces the logic's alert interval, so an earlier send does not hold back the
		// alert.
		ambiente(1, "ControlloLuciEsterne", "intervalloNotificaAlert", "0");
		dispositivo(1, 1, "lights", "luce", "Luce esterna", null);
		dispositivo(1, 1, "sensors", "sensoreLuminosita", "Sensore luminosita", null);
		imposta("sensors", 1, "config", "{\"reachable\": false, \"battery\": 10}");

		passaggio();

		assertEquals(List.of("BATTERY - Prova", "ALERT - Prova"), oggetti());
		assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).contains("Il dispostivo si trova: Tetto"));
		assertEquals(false, stato("lights", 1, "state", "on"));
		assertTrue(log("log.logica").contains("Il sensore di luminosita non è online: Sensore luminosita"));
	}
}
