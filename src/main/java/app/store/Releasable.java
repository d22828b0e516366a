/*
 * Declares destroy, which ValueStore implements by dropping its map.
 */
package app.store;

public interface Releasable {
	public void destroy();
}
