// Small working replacement of the outside chart library's XAxis (not served here):
// the label colour and the limit lines of the horizontal axis, only the members this app calls.
package ru.dalbedor.dalbedor_c12.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XAxis {
    private int textColor = Color.BLACK;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
