/*
 * Builds server URLs by appending a relative path to a fixed base. A path starting with "http" or
 * "www" is rejected with IllegalArgumentException.
 */
package app.callutil;

public class ServerUrlBuilder {

	public String serverBase = "";

	
	public ServerUrlBuilder() {
		this.serverBase = "https://server.example/emcd/";
	}

	
	public String buildUrl(String subdir) {

		if (subdir.startsWith("http") || subdir.startsWith("www")) {
			throw new IllegalArgumentException("method can't contain full wa address");
		}

		StringBuilder sb = new StringBuilder();
		sb.append(serverBase);
		sb.append(subdir);

		return sb.toString();
	}

	public String getUrl(String subdir) {
		return buildUrl(subdir);
	}

	
}
