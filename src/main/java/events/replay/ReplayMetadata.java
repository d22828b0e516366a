/*
 * Gson-mapped event metadata: the reply-to reference, file name, content type, size and duration,
 * each under its JSON key. The boxed Long and Integer fields stay null when their key is absent.
 */
package events.replay;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unique.packagename.events.json.MetadataReplay;

public class ReplayMetadata {
    @Expose
    @SerializedName("REPLY_TO")
    public MetadataReplay replyTo;

    @Expose
    @SerializedName("filename")
    public String fileName;

    @Expose
    @SerializedName("contentType")
    public String contentType;

    @Expose
    @SerializedName("size")
    public Long size;

    @Expose
    @SerializedName("du")
    public Integer duration;
}
