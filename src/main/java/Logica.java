import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

/**
 * Base delle logiche di un ambiente; la logica si registra nel suo ambiente.
 */
public abstract class Logica {

	protected Ambiente ambiente;
	private DeviceDiscover dd;

	public Logica(Ambiente ambiente, DeviceDiscover dd) {
		this.ambiente = ambiente;
		this.dd = dd;
		ambiente.setLogica(this);
	}

	public DeviceDiscover getDd() { return dd; }

	public abstract void refreshConf();

	public abstract void eseguiLogica() throws IOException, AddressException, MessagingException;
}
