/*
 * Immutable tag whose single field is the label given to the constructor.
 */
package d.g.rtc;

public class CallTag {
    public final String label;

    public CallTag(String label, String callId, boolean remote,String direction) {
        this.label = label;
    }
}
