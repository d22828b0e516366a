/*
 * Value holder for one contact's presence: the SIP uri, a status code, a status text, and the
 * times of the last avatar, video profile and capabilities change.
 */
package app.sip.core;

import com.jalvatra.sip.SipUri;

public class PresenceInfo {
    public SipUri uri;
    public int presenceStatus = 0;
    public String presenceText = null;
    public long avatarLastChange = 0;
    public long videoProfileLastChange = 0;
    public long capabilitiesLastChange = 0;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PresenceInfo that = (PresenceInfo) o;

        // equals compares uri, status, text, and the avatar and video profile times, but not
        // capabilitiesLastChange.
        if (presenceStatus != that.presenceStatus) return false;
        if (avatarLastChange != that.avatarLastChange) return false;
        if (videoProfileLastChange != that.videoProfileLastChange) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        return presenceText != null ? presenceText.equals(that.presenceText) : that.presenceText == null;

    }

    @Override
    public int hashCode() {
        // hashCode uses only uri, status, text and avatar time, all of which equals compares, so
        // equal objects get equal hashes.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + presenceStatus;
        result = 31 * result + (presenceText != null ? presenceText.hashCode() : 0);
        // Folds the high and low 32 bits of the long together with XOR, as Long.hashCode does.
        result = 31 * result + (int) (avatarLastChange ^ (avatarLastChange >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // toString leaves out the uri and capabilitiesLastChange.
        final StringBuilder sb = new StringBuilder("PresenceInfo{");
        sb.append("mPresenceStatus=").append(presenceStatus);
        sb.append(", mPresenceText='").append(presenceText).append('\'');
        sb.append(", mAvatarLastChange=").append(avatarLastChange);
        sb.append(", mVideoProfileLastChange=").append(videoProfileLastChange);
        sb.append('}');
        return sb.toString();
    }

    public PresenceInfo() {
    }


    /**
     * videoProfileLastChange is not set by this constructor and stays 0.
     */
    public PresenceInfo(SipUri sipUri,
                        int presenceStatus,
                        String presenceText,
                        long avatarLastChange,
                        long capabilitiesLastChange) {
        this.uri = sipUri;
        this.presenceStatus = presenceStatus;
        this.presenceText = presenceText;
        this.avatarLastChange = avatarLastChange;
        this.capabilitiesLastChange = capabilitiesLastChange;
    }
}
