/*
 * Holds one shared Store reference, set to Store.DEFAULT when constructed.
 */
package app.registry;

public final class StoreRegistry {

    public static final StoreRegistry INSTANCE = new StoreRegistry();

    public final Store store;

    public StoreRegistry() {
        store = Store.DEFAULT;
    }
}
