package general;

/**
 * Marker for the classes Registry.GetModule loads by name and caches (application info, command
 * processors, database helper, sync handlers).
 */
public interface ICoreModule {
}
