package app.push;

// Implemented by screens that are told the result of a push token upload.
public interface RegistrationCallback {
}
