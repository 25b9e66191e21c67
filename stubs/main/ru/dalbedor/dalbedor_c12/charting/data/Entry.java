// Small working replacement of the outside chart library's Entry (not served here):
// one point of a data set, only the members this app calls.
package ru.dalbedor.dalbedor_c12.charting.data;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
