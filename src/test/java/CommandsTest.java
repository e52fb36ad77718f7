import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandsTest extends ProvaBase {

	// Una seconda mail dentro l'intervallo, o con il flag spento, non parte
	@Test
	void mailDistanziate() throws Exception {
		long invio = Commands.invioMail(0, 60000, "A", "corpo", true);
		assertEquals(invio, Commands.invioMail(invio, 60000, "B", "corpo", true));
		assertEquals(0, Commands.invioMail(0, 0, "C", "corpo", false));
		assertEquals(List.of("A"), oggetti());
	}
}
