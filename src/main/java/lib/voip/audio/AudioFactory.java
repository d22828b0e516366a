/*
 * Empty interface with no methods; AudioModule implements it.
 */
package lib.voip.audio;

public interface AudioFactory {
}
