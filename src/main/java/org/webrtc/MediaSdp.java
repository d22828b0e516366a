package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * One media section of an SDP text (audio or video). The text is given without its "m=" prefix,
 * as SessionDescriptionParser splits it: "audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=...\r\na=...".
 */
public class MediaSdp {

    public enum MediaState {
        SENDRECV, SENDONLY, RECVONLY, INACTIVE
    }

    public final int index;
    public String mediaLine;
    public String type;
    public int port;
    public List<MediaSdpAttr> lines = new ArrayList<MediaSdpAttr>();

    public MediaSdp(String section, int index) {
        this.index = index;
        Scanner scanner = new Scanner(section);
        scanner.useDelimiter("\r\n");
        if (scanner.hasNext()) {
            mediaLine = scanner.next().trim();
            String[] parts = mediaLine.split(" ");
            type = parts[0];
            if (parts.length > 1) {
                try {
                    port = Integer.parseInt(parts[1].contains("/") ? parts[1].substring(0, parts[1].indexOf('/')) : parts[1]);
                } catch (NumberFormatException e) {
                    port = 0;
                }
            }
        }
        while (scanner.hasNext()) {
            String line = scanner.next();
            if (line.length() > 0) {
                lines.add(MediaSdpAttr.parseAttr(line));
            }
        }
        scanner.close();
    }

    public int getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }

    public int getPort() {
        return port;
    }

    /**
     * Value of the first attribute of that name, or null.
     */
    public String getAttr(String name) {
        for (MediaSdpAttr attr : lines) {
            if (attr.getKey() == 'a' && name.equals(attr.getName())) {
                return attr.getValue() == null ? "" : attr.getValue();
            }
        }
        return null;
    }

    /**
     * The "a=fingerprint" value of the section, "" when it has none.
     */
    public String getFingerprint() {
        String fingerprint = getAttr("fingerprint");
        return fingerprint == null ? "" : fingerprint;
    }

    /**
     * Direction attribute of the section; SENDRECV when none is given (RFC 4566 default).
     */
    public MediaState getMediaState() {
        for (MediaSdpAttr attr : lines) {
            if (attr.getKey() != 'a') {
                continue;
            }
            if ("sendonly".equals(attr.getName())) {
                return MediaState.SENDONLY;
            } else if ("recvonly".equals(attr.getName())) {
                return MediaState.RECVONLY;
            } else if ("inactive".equals(attr.getName())) {
                return MediaState.INACTIVE;
            } else if ("sendrecv".equals(attr.getName())) {
                return MediaState.SENDRECV;
            }
        }
        return MediaState.SENDRECV;
    }

    /**
     * The section as SDP text, "m=" line first, every line ended by CRLF.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("m=").append(mediaLine).append("\r\n");
        for (MediaSdpAttr attr : lines) {
            out.append(attr.getFullLine()).append("\r\n");
        }
        return out.toString();
    }

    /**
     * Collects attribute names to drop and lines to add; build() applies them to the section.
     */
    public class FilterBuilder {
        public final Set<String> filteredOut = new HashSet<String>();
        public final List<String> appended = new ArrayList<String>();

        public FilterBuilder addFilterOutAttr(String name) {
            filteredOut.add(name);
            return this;
        }

        public FilterBuilder append(String line) {
            appended.add(line);
            return this;
        }

        public void build() {
            List<MediaSdpAttr> kept = new ArrayList<MediaSdpAttr>();
            for (MediaSdpAttr attr : lines) {
                if (attr.getKey() == 'a' && filteredOut.contains(attr.getName())) {
                    continue;
                }
                kept.add(attr);
            }
            for (String line : appended) {
                kept.add(MediaSdpAttr.parseAttr(line));
            }
            lines = kept;
            filteredOut.clear();
            appended.clear();
        }
    }
}
