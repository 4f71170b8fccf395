package de.meldalor.rcoidpro;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A radio (RF) signal that an ESP8266 recorded, kept with a key of a remote file. The device sends
 * it again when it gets the request param of getParam().
 */
public class RadioSignal {
	private final String code;

	public RadioSignal(ObjectInputStream in) throws IOException, ClassNotFoundException {
		code = (String) in.readObject();
	}

	void writeToFile(ObjectOutputStream out) throws IOException {
		out.writeObject(code);
	}

	/**
	 * The HTTP request param that makes the device send this signal, the RF form of Esp8266's
	 * "ir?code=".
	 */
	public String getParam() {
		return "rf?code=" + code;
	}
}
