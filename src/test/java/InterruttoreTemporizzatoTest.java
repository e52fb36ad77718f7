/*
 * Checks InterruttoreTemporizzato over two passes of Main.passaggio, with bands built around the
 * current time. A band that contains now should switch the socket on, and moving the band away, or
 * setting a manual state, decides the second pass.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InterruttoreTemporizzatoTest extends ProvaBase {

	// Fascia oraria da ora + daOre a ora + aOre, "HH:MM;HH:MM"
	static String fascia(int daOre, int aOre) {
		DateTimeFormatter formato = DateTimeFormatter.ofPattern("HH:mm");
		// For example, at 10:30 fascia(-1, 1) gives "09:30;11:30", which contains now, and
		// fascia(1, 2) gives "11:30;12:30", which does not. At 23:30 the first wraps to
		// "22:30;00:30" and still contains now.
		LocalTime ora = LocalTime.now();
		return ora.plusHours(daOre).format(formato) + ";" + ora.plusHours(aOre).format(formato);
	}

	// Un interruttore che il gateway non ha manda l'ALERT e non ferma gli altri
	@Test
	void accesoNellaFasciaSpentoFuori() throws Exception {
		ambiente(1, "InterruttoreTemporizzato", "strOraGenerale2", fascia(-1, 1), "notificaCambioStato", "si");
		// Id 9 is not on the gateway, so the loader keeps a null device for it.
		dispositivo(1, 9, "lights", "interruttore", "Presa assente", null);
		dispositivo(1, 2, "lights", "interruttore", "Presa condizionatore", null);

		ArrayList<Logica> logiche = passaggio();
		assertEquals(true, stato("lights", 2, "state", "on"));

		sql("UPDATE zigbee_parametroAmbiente SET valore = ? WHERE nome = 'strOraGenerale2'", fascia(1, 2));
		Main.passaggio(logiche);
		assertEquals(false, stato("lights", 2, "state", "on"));
		assertEquals(List.of("ALERT - Prova", "INFO - Prova", "INFO - Prova"), oggetti());
	}

	// Lo stato manuale diverso dalla fascia tiene l'interruttore, quello uguale viene azzerato; gli
	// altri interruttori seguono la fascia
	@Test
	void statoManuale() throws Exception {
		ambiente(1, "InterruttoreTemporizzato", "strOraGenerale1", fascia(-1, 1));
		dispositivo(1, 2, "lights", "interruttore", "Presa condizionatore", "false");
		// Id 3 is a Sirena, which the loader accepts as an interruttore because Sirena extends
		// Interruttore.
		dispositivo(1, 3, "lights", "interruttore", "Sirena", null);
		imposta("lights", 2, "state", "{\"on\": true}");

		ArrayList<Logica> logiche = passaggio();
		assertEquals(false, stato("lights", 2, "state", "on"));
		assertEquals(true, stato("lights", 3, "state", "on"));
		assertEquals("false", sql("SELECT stato_manuale FROM zigbee_configurazioneDispositivo"));

		// The manual state now matches the band, so the pass clears it to NULL.
		sql("UPDATE zigbee_configurazioneDispositivo SET stato_manuale = 'true'");
		Main.passaggio(logiche);
		assertNull(sql("SELECT stato_manuale FROM zigbee_configurazioneDispositivo"));
		assertEquals(List.of(), oggetti());
	}
}
