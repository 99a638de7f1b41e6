/*
 * Pairs a numeric id with a display name for countries, operators and top-up amounts.
 */
package app.topup;

public final class TopUpItem {
    public final String name;
    public final int id;

    public TopUpItem(int id, String name) {
        this.name = name;
        this.id = id;
    }
}
