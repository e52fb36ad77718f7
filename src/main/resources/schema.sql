-- Schema del database della domotica (MariaDB)

-- Ambienti e la loro logica: ControlloLuciEsterne, InterruttoreTemporizzato o SalaServer
CREATE TABLE IF NOT EXISTS zigbee_ambiente (
	id INT AUTO_INCREMENT PRIMARY KEY,
	nome VARCHAR(100) NOT NULL,
	logica VARCHAR(50) NOT NULL
);

-- Parametri di ogni ambiente, col nome del setter della logica (livelloMinimoLux, tempMax,
-- orarioInizioLavoro, strOraGenerale1 = "HH:MM;HH:MM", notificaCambioStato = "si"/"no", ...)
CREATE TABLE IF NOT EXISTS zigbee_parametroAmbiente (
	id_ambiente INT NOT NULL,
	nome VARCHAR(50) NOT NULL,
	valore VARCHAR(100) NOT NULL,
	PRIMARY KEY (id_ambiente, nome)
);

-- Dispositivi di ogni ambiente: id e tipo ("lights" o "sensors") del gateway, categoria (luce,
-- interruttore, sirena, sensoreLuminosita, sensoreTemperatura, sensoreContatto), nome e posizione,
-- stato_manuale ("true"/"false" se acceso o spento a mano, altrimenti NULL)
CREATE TABLE IF NOT EXISTS zigbee_configurazioneDispositivo (
	id INT AUTO_INCREMENT PRIMARY KEY,
	id_ambiente INT NOT NULL,
	id_dispositivo INT NOT NULL,
	tipo_dispositivo VARCHAR(10) NOT NULL,
	categoria VARCHAR(30) NOT NULL,
	nome VARCHAR(100),
	posizione VARCHAR(100),
	stato_manuale VARCHAR(5)
);
