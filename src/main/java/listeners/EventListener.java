package listeners;

/**
 * What EventRegistry keeps.
 */
public interface EventListener {
}
