/**
 * Un ambiente del database con la logica che lo gestisce.
 */
public class Ambiente {

	private int id;
	private String nome;
	private String tipoLogica;
	private Logica logica;

	public Ambiente(int id, String nome, String tipoLogica) {
		this.id = id;
		this.nome = nome;
		this.tipoLogica = tipoLogica;
	}

	// ----- Getter e Setter ----- //
	public int getId() { return id; }

	public String getNome() { return nome; }

	public String getTipoLogica() { return tipoLogica; }

	public Logica getLogica() { return logica; }

	public void setLogica(Logica logica) { this.logica = logica; }
}
