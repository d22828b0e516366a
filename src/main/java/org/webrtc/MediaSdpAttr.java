package org.webrtc;

/**
 * One line of an SDP text ("k=value"). For attribute lines ("a=name:value" or "a=name") the
 * attribute name and value are split out.
 */
public class MediaSdpAttr {

    public final char key;
    public final String value;
    public final String name;
    public final String attrValue;

    public MediaSdpAttr(char key, String value) {
        this.key = key;
        this.value = value;
        if (key == 'a') {
            int colon = value.indexOf(':');
            this.name = colon < 0 ? value : value.substring(0, colon);
            this.attrValue = colon < 0 ? null : value.substring(colon + 1);
        } else {
            this.name = null;
            this.attrValue = null;
        }
    }

    /**
     * "a=rtpmap:111 opus/48000" gives key 'a', name "rtpmap", value "111 opus/48000". A line
     * without "=" is kept whole under key 0.
     */
    public static MediaSdpAttr parseAttr(String line) {
        if (line.length() >= 2 && line.charAt(1) == '=') {
            return new MediaSdpAttr(line.charAt(0), line.substring(2));
        }
        return new MediaSdpAttr((char) 0, line);
    }

    public char getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return attrValue;
    }

    public String getFullLine() {
        if (key == 0) {
            return value;
        }
        return key + "=" + value;
    }

    @Override
    public String toString() {
        return getFullLine();
    }
}
