/*
 * Exercises the device classes against the gateway. It checks that DeviceDiscover builds the class
 * for each type, that light and switch commands change the gateway's state, that a gateway error
 * surfaces as IOException, and that refresh drives the offline flag and log.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DispositiviTest extends ProvaBase {

	DeviceDiscover dd;
	Luce luce;
	Interruttore presa;

	@BeforeEach
	void trova() throws Exception {
		// getDeviceDiscover keeps one static instance, so every test reuses the same objects. The
		// refresh makes them read the gateway's current state.
		dd = DeviceDiscover.getDeviceDiscover();
		dd.refresh();
		luce = (Luce) dd.getDispositivo("lights", "1");
		presa = (Interruttore) dd.getDispositivo("lights", "2");
	}

	@Test
	void comandiDiLuceEInterruttore() throws Exception {
		assertInstanceOf(Sirena.class, dd.getDispositivo("lights", "3"));
		assertEquals(120, ((SensoreLuminosita) dd.getDispositivo("sensors", "1")).getLuminosita());
		assertEquals(26.0, ((SensoreTemperatura) dd.getDispositivo("sensors", "2")).getTemperatura());
		assertFalse(((SensoreContatto) dd.getDispositivo("sensors", "3")).getContatto());

		luce.cambiaColore(400);
		assertEquals(true, stato("lights", 1, "state", "on"));
		// The state is compared as a Long, the type json-simple gives JSON integers.
		assertEquals(400L, stato("lights", 1, "state", "hue"));
		luce.cambiaBrightness(100);
		assertEquals(100L, stato("lights", 1, "state", "bri"));
		luce.cambiaTemperatura(250);
		assertEquals(250L, stato("lights", 1, "state", "ct"));
		luce.startColorLoop();
		// The pause lets the colour loop move the hue away from 400 before the loop is stopped.
		Thread.sleep(1800);
		luce.stopColorLoop();
		assertNotEquals(400L, stato("lights", 1, "state", "hue"));
		luce.spegni();
		assertEquals(false, stato("lights", 1, "state", "on"));
		luce.accendi();
		assertEquals(true, stato("lights", 1, "state", "on"));
		presa.accendi();
		assertEquals(true, stato("lights", 2, "state", "on"));
		presa.spegni();
		assertEquals(false, stato("lights", 2, "state", "on"));
		// Light 99 does not exist, so the gateway answers with a code of 400 or more and
		// CommandLuce throws.
		assertThrows(IOException.class, () -> dd.CommandLuce("PUT", "/lights/99/state", "{\"on\": true}"));
	}

	// Solo il refresh in cui il dispositivo va offline segna changed e scrive la riga nel log
	@Test
	void dispositivoOffline() throws Exception {
		imposta("lights", 1, "state", "{\"reachable\": false}");
		imposta("lights", 2, "state", "{\"reachable\": false}");

		// refresh clears changed before each parse, so changed reflects this refresh alone.
		dd.refresh();
		assertTrue(luce.getChanged() && presa.getChanged());
		assertFalse(luce.getReachable() || presa.getReachable());
		assertTrue(log("log.dispositivi").contains("Luce esterna è offline"));
		assertTrue(log("log.dispositivi").contains("Presa condizionatore è offline"));

		imposta("lights", 1, "state", "{\"reachable\": true}");
		dd.refresh();
		assertTrue(luce.getChanged() && luce.getReachable());
		assertFalse(presa.getChanged());
		// Coming back online writes no line, and the socket is still offline and therefore
		// unchanged, so only the two offline lines remain.
		assertEquals(2, log("log.dispositivi").lines().count());
	}
}
