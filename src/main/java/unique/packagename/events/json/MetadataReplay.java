package unique.packagename.events.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The message a reply refers to, as the REPLY_TO part of the metadata of a message.
 */
public class MetadataReplay {

	/** The key of the message replied to. */
	@Expose
	@SerializedName("id")
	public String key;

	/** Who wrote it. */
	@Expose
	@SerializedName("from")
	public String from;

	/** Its text, or the kind of its attachment. */
	@Expose
	@SerializedName("text")
	public String text;
}
