/*
 * Stand-in for org.webrtc.MediaConstraints of the vendor WebRTC engine (native, can't be had here): the key/value
 * constraints handed to the engine.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** The value of a constraint, mandatory ones first; null when it is not set. */
    String find(String key) {
        for (List<KeyValuePair> list : List.of(mandatory, optional)) {
            for (KeyValuePair pair : list) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
