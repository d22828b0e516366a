package app.core.voicemail.model;

/**
 * The voicemail settings the server keeps for the account: the e-mail address messages are sent
 * to ("" for none) and the voicemail state ("-1" off, any other value on).
 */
public class VoicemailSettings {
	public String email = "";
	public String voicemailState = "-1";

	@Override
	public String toString() {
		return "VoicemailSettings{email=" + email + ", voicemailState=" + voicemailState + "}";
	}
}
