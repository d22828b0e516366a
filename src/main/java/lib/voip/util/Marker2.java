/*
 * Empty class declaring no fields or methods.
 */
package lib.voip.util;

public class Marker2 {
}
