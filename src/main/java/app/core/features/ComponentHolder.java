package app.core.features;

/**
 * The type the application hands its shared components out as; {@link AppComponent} is the one
 * holder, and callers cast to it to reach the components.
 */
public interface ComponentHolder {
}
