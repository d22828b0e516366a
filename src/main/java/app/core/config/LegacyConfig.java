package app.core.config;

/**
 * Type of the object that {@code VippieApplication.getLegacyConfig()} hands out: the process-wide
 * holder of contact data that older screens still reach through that deprecated entry point.
 */
public interface LegacyConfig {
}
