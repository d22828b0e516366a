package unique.packagename.codec;

/**
 * The audio and video codecs the SIP stack can offer, each with its place in the offer
 * (mPriority, 1 first) and whether it is offered at all (mIsEnable). The constant names are the
 * settings keys without their "settings_key_" prefix. CodecPreferences loads the user's choice
 * over these defaults.
 */
public enum Codec {
	G729(TYPE.AUDIO, true),
	G722_16000(TYPE.AUDIO, true),
	PCMU_8000(TYPE.AUDIO, true),
	PCMA_8000(TYPE.AUDIO, true),
	SILK_8000(TYPE.AUDIO, true),
	SILK_12000(TYPE.AUDIO, false),
	SILK_16000(TYPE.AUDIO, false),
	SILK_24000(TYPE.AUDIO, false),
	GSM_8000(TYPE.AUDIO, true),
	AMR_8000_1(TYPE.AUDIO, true),
	AMR_WB_16000_1(TYPE.AUDIO, false),
	speex_16000(TYPE.AUDIO, false),
	speex_8000(TYPE.AUDIO, true),
	iLBC_8000(TYPE.AUDIO, false),
	H264_116(TYPE.VIDEO, true),
	H264_117(TYPE.VIDEO, false),
	H263_1998_115(TYPE.VIDEO, false),
	H263_34(TYPE.VIDEO, false);

	public enum TYPE {
		AUDIO, VIDEO
	}

	public final TYPE type;
	public int mPriority;
	public boolean mIsEnable;

	Codec(TYPE type, boolean enabled) {
		this.type = type;
		this.mPriority = ordinal() + 1;
		this.mIsEnable = enabled;
	}

	/** The settings key that holds whether this codec is offered. */
	public String getSettingsKey() {
		return "settings_key_" + name();
	}

	/** "PCMU_8000" reads "PCMU 8000". */
	public String getLabel() {
		return name().replace('_', ' ');
	}
}
