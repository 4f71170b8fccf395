package de.meldalor.rcoidpro;

/**
 * The IPv4 address of a network device, as the dialogs enter it. null stands for an address the
 * user left invalid.
 */
public class IP {
	private String ip;

	public void setIP(String ip) {
		this.ip = ip;
	}

	public String getIP() {
		return ip;
	}

	/**
	 * Four dotted decimal numbers from 0 to 255, such as "192.168.0.1".
	 */
	public static boolean isIP(String s) {
		if (s == null) return false;
		String[] parts = s.split("\\.", -1);
		if (parts.length != 4) return false;
		for (String part : parts) {
			if (part.length() < 1 || part.length() > 3) return false;
			for (int i = 0; i < part.length(); i++)
				if (!Character.isDigit(part.charAt(i))) return false;
			if (Integer.parseInt(part) > 255) return false;
		}
		return true;
	}
}
