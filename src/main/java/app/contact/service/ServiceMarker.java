package app.contact.service;

/**
 * Marker interface for service related classes.
 */
public interface ServiceMarker {

}
