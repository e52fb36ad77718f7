import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class AvvioTest extends ProvaBase {

	// Un passaggio come lo fa Main: l'errore di una logica (la mail che non parte) va nel log di debug
	// e l'altra agisce sul gateway
	@Test
	void passaggioDelleLogiche() throws Exception {
		ambiente(1, "InterruttoreTemporizzato", "strOraGenerale1", InterruttoreTemporizzatoTest.fascia(-1, 1),
				"notificaCambioStato", "si");
		dispositivo(1, 2, "lights", "interruttore", "Presa condizionatore", null);
		ambiente(2, "ControlloLuciEsterne", "livelloMinimoLux", "120");
		dispositivo(2, 1, "lights", "luce", "Luce esterna", null);
		dispositivo(2, 1, "sensors", "sensoreLuminosita", "Sensore luminosita", null);

		ArrayList<Logica> logiche = Main.avvio(IMPOSTAZIONI);
		Config.carica(Files.writeString(Files.createTempFile("smtp", ".properties"), "mail.port=1").toString());
		Main.passaggio(logiche);

		assertEquals(true, stato("lights", 1, "state", "on"));
		assertTrue(log("log.debug").contains("Errore nella logica di Prova"));
		assertTrue(log("log.logica").contains("Prova Luce esterna Stato=true"));
	}
}
