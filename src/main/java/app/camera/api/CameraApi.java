/*
 * Declares no methods; it serves only as a type.
 */
package app.camera.api;

public interface CameraApi {
}
