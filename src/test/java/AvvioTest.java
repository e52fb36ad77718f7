import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AvvioTest extends ProvaBase {

	// Un passaggio come lo fa Main: l'errore di una logica va nel log di debug e l'altra agisce sul gateway
	@Test
	void passaggioDelleLogiche() throws Exception {
		ambiente(1, "InterruttoreTemporizzato");
		dispositivo(1, 9, "lights", "interruttore", "Presa mancante", null);
		ambiente(2, "ControlloLuciEsterne", "livelloMinimoLux", "120");
		dispositivo(2, 1, "lights", "luce", "Luce esterna", null);
		dispositivo(2, 1, "sensors", "sensoreLuminosita", "Sensore luminosita", null);

		passaggio();

		assertEquals(true, stato("lights", 1, "state", "on"));
		assertTrue(log("log.debug").contains("Errore nella logica di Prova"));
		assertTrue(log("log.logica").contains("Prova Luce esterna Stato=true"));
	}
}
