package app.registry;

/**
 * Kinds of store the registry can hold.
 */
public enum Store {
    DEFAULT
}
