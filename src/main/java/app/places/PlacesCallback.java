/*
 * Empty type for the listener that PlacesFetchTask posts nearby places to.
 */
package app.places;

public interface PlacesCallback {
}
