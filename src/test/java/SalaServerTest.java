/*
 * Checks the SalaServer logic of one environment against the GatewayStub devices. Each test
 * inserts the environment and its devices, sets sensor state or config by PUT, runs passes and
 * asserts the switch, light and siren states and the list of mail subjects. Later passes reuse the
 * Logica list from the first startup, so anything the logics hold between passes carries over. The
 * mail list also accumulates across passes, which is why each check repeats the earlier subjects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SalaServerTest extends ProvaBase {

	/**
	 * The four notification intervals are all "0". Lights and sensors have separate id spaces in
	 * the gateway, so ids 2 and 3 each appear once in each.
	 */
	static void sala(String inizioLavoro, String fineLavoro) throws Exception {
		ambiente(1, "SalaServer", "orarioInizioLavoro", inizioLavoro, "orarioFineLavoro", fineLavoro, "intervalloNotificaOk", "0",
				"intervalloNotificaAlert", "0", "intervalloNotificaAlarm", "0", "intervalloNotificaEnd", "0");
		dispositivo(1, 1, "lights", "luce", "Luce esterna", null);
		dispositivo(1, 2, "lights", "interruttore", "Presa condizionatore", null);
		dispositivo(1, 3, "lights", "sirena", "Sirena", null);
		dispositivo(1, 2, "sensors", "sensoreTemperatura", "Sensore temperatura", null);
		dispositivo(1, 3, "sensors", "sensoreContatto", "Contatto porta", null);
	}

	// Nell'orario di lavoro (0-23)
	@Test
	void temperaturaEPorta() throws Exception {
		sala("0", "23");
		imposta("sensors", 2, "state", "{\"temperature\": 2850}");
		ArrayList<Logica> logiche = passaggio();
		assertEquals(true, stato("lights", 2, "state", "on"));
		// With 2850 the switch turns on and light 1 gets hue 400.
		assertEquals(400L, stato("lights", 1, "state", "hue"));

		// With 2350 the next pass turns the switch off and sets hue 30000.
		imposta("sensors", 2, "state", "{\"temperature\": 2350}");
		Main.passaggio(logiche);
		assertEquals(false, stato("lights", 2, "state", "on"));
		assertEquals(30000L, stato("lights", 1, "state", "hue"));

		// At 2900 with the door open, the switch stays off and only an ALERT mail is sent.
		imposta("sensors", 2, "state", "{\"temperature\": 2900}");
		imposta("sensors", 3, "state", "{\"open\": true}");
		Main.passaggio(logiche);
		assertEquals(false, stato("lights", 2, "state", "on"));
		assertEquals(List.of("ALERT - Prova"), oggetti());

		imposta("sensors", 3, "state", "{\"open\": false}");
		// Closing the door and raising the temperature to 3000 turns the siren on and adds an
		// ALARM mail.
		imposta("sensors", 2, "state", "{\"temperature\": 3000}");
		Main.passaggio(logiche);
		assertEquals(true, stato("lights", 3, "state", "on"));
		assertEquals(List.of("ALERT - Prova", "ALARM - Prova"), oggetti());
	}

	// Un contatto che il gateway non ha conta come chiuso, una sirena che non ha non ferma le altre
	@Test
	void dispositiviAssenti() throws Exception {
		ambiente(1, "SalaServer");
		dispositivo(1, 2, "lights", "interruttore", "Presa condizionatore", null);
		dispositivo(1, 9, "lights", "sirena", "Sirena assente", null);
		dispositivo(1, 3, "lights", "sirena", "Sirena", null);
		dispositivo(1, 2, "sensors", "sensoreTemperatura", "Sensore temperatura", null);
		dispositivo(1, 9, "sensors", "sensoreContatto", "Contatto assente", null);
		imposta("sensors", 2, "state", "{\"temperature\": 3000}");
		// Only one pass is needed here, so the returned list is discarded.
		passaggio();
		assertEquals(true, stato("lights", 2, "state", "on"));
		assertEquals(true, stato("lights", 3, "state", "on"));
	}

	// Fuori dall'orario di lavoro (24-24): OK con la sala sotto controllo, END con la porta aperta
	@Test
	void notificheFuoriOrarioEBatterie() throws Exception {
		sala("24", "24");
		imposta("sensors", 2, "state", "{\"temperature\": 2900}");
		imposta("sensors", 2, "config", "{\"battery\": 5}");
		imposta("sensors", 3, "config", "{\"battery\": 5}");
		// Startup is called directly so that Commands.mail_info can be set between startup and the
		// first pass.
		ArrayList<Logica> logiche = Main.avvio(IMPOSTAZIONI);
		Commands.mail_info = true;
		Main.passaggio(logiche);
		// The two BATTERY subjects match the two sensors whose battery was set to 5, and they come
		// before OK.
		assertEquals(List.of("BATTERY - Prova", "BATTERY - Prova", "OK - Prova"), oggetti());

		// Opening the door outside working hours leaves the switch off and adds END.
		imposta("sensors", 3, "state", "{\"open\": true}");
		Main.passaggio(logiche);
		assertEquals(false, stato("lights", 2, "state", "on"));
		assertEquals(List.of("BATTERY - Prova", "BATTERY - Prova", "OK - Prova", "END - Prova"), oggetti());
	}
}
