/*
 * Handles a tap on one filter point column. It repaints every column in the row with the
 * unselected color, highlights the tapped one, and swaps two editor fragments into the additional
 * panels. The FilterPoint in the column's tag chooses the editor pair: crossover editors for
 * HIGHPASS and LOWPASS, peak editors for every other type, and empty fragments when the tag holds
 * no point. The two editors of a pair call back into each other, so a change in one refreshes the
 * other, rewrites the column's text cells and sends the point to the DSP.
 */
package ru.dalbedor.dalbedor_c12.Client.Filter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dalbedor.dalbedor_c12.R;

/**
 * Слушатель для нажатий на точки
 *
 */
public class ClickListenerEx implements View.OnClickListener {

    /**
     * Highlight color of the selected column; the other columns get the notSelectColor passed in.
     */
    private final static int COLOR_SELECTED = Color.rgb(51, 153, 255);

    /**
     * Column this listener selects; its tag holds the FilterPoint, and its children 1 to 3 are the
     * cells that changeValuesIn rewrites.
     */
    private LinearLayout selectedLayout;
    /**
     * Row holding all point columns; each LinearLayout child is reset to the unselected color
     * before the highlight.
     */
    private LinearLayout whiteLayout;
    private LinearLayout layoutAditional;
    private FragmentManager managerFragment;
    /**
     * Editors for the top and bottom panels, reassigned on each click; the anonymous editors read
     * these fields when they call back, not when they are created.
     */
    private Fragment additional;
    private Fragment additionalBottom;
    private FilterPoint point;
    private int notSelectColor;
    private int channelNum;


    public ClickListenerEx(int channelNum, LinearLayout selectedLayout, LinearLayout whiteLayout, LinearLayout layoutAditional,
                           int notSelectColor, FragmentManager managerFragment) {
        this.selectedLayout = selectedLayout;
        this.whiteLayout = whiteLayout;
        this.notSelectColor = notSelectColor;
        this.layoutAditional = layoutAditional;
        this.managerFragment = managerFragment;
        this.channelNum = channelNum;
    }

    @Override
    public void onClick(View v) {
        // Only LinearLayout children are repainted, so other views in the row keep their
        // background.
        for (int i = 0; i < whiteLayout.getChildCount(); i++) {
            View v2 = whiteLayout.getChildAt(i);

            if (v2 instanceof LinearLayout) {
                ((LinearLayout) v2).setBackgroundColor(notSelectColor);
            }
        }

        selectedLayout.setBackgroundColor(COLOR_SELECTED);

        // A tag that is not a FilterPoint leaves point null, and the two empty fragments below are
        // shown.
        point = selectedLayout.getTag() instanceof FilterPoint ? (FilterPoint) selectedLayout.getTag() : null;

        additional = new FragmentEmpty();
        additionalBottom = new FragmentEmpty();

        if (point != null) {
            // Both crossover types share one editor pair; a PEAK or BUTTERWORTH_LP point, for
            // example, falls to the peak editors in the else branch.
            if (point.getPointType().equals(FilterTypes.Type.HIGHPASS) || point.getPointType().equals(FilterTypes.Type.LOWPASS)) {

                additional = new FragmentCrossover(point) {
                    @Override
                    public void resetValuesInOtherFragments() {

                        // The instanceof check makes sure the bottom panel holds the crossover
                        // slider before it is refreshed.
                        if (additionalBottom != null && additionalBottom instanceof FragmentCrossoverSeek) {
                            ((FragmentCrossoverSeek) additionalBottom).resetValues();
                            changeValuesIn();
                        }
                    }
                };

                additionalBottom = new FragmentCrossoverSeek(point) {
                    @Override
                    public void resetValuesInOtherFragments() {
                        if (additional != null && additional instanceof FragmentCrossover) {
                            ((FragmentCrossover) additional).resetValues();
                            changeValuesIn();
                        }

                    }
                };


            } else {
                additional = new FragmentEQPoint(point) {
                    @Override
                    public void resetValuesInOtherFragments() {

                        if (additionalBottom != null && additionalBottom instanceof FragmentPeekSeek) {
                            ((FragmentPeekSeek) additionalBottom).resetValues();
                            changeValuesIn();
                        }
                    }
                };

                additionalBottom = new FragmentPeekSeek(point) {
                    @Override
                    public void resetValuesInOtherFragments() {
                        if (additional != null && additional instanceof FragmentEQPoint) {
                            ((FragmentEQPoint) additional).resetValues();
                            changeValuesIn();
                        }
                    }
                };
            }
        }


        // Both replacements are committed in one transaction, so the two panels switch together.
        FragmentTransaction fragmentTransaction = managerFragment.beginTransaction();
        fragmentTransaction.replace(R.id.linLayAdditional, additional);
        fragmentTransaction.replace(R.id.linLayAdditionalBottom, additionalBottom);
        fragmentTransaction.commit();
    }

    private void changeValuesIn() {
        // Child 0 is the checkbox; children 1, 2 and 3 are the frequency, Q or crossover type, and
        // boost or crossover order cells, built in this order by FragmentTable.
        View tempView = selectedLayout.getChildAt(1);
        if (tempView != null && tempView instanceof TextView) {
            // Each cell update has its own try, so a failure on one cell still lets the other
            // cells and the DSP send run.
            try {
                ((TextView) tempView).setText(point.getPointFreq() + "");
            } catch (Exception ex) {

            }
        }

        tempView = selectedLayout.getChildAt(2);
        if (tempView != null && tempView instanceof TextView) {
            try {
                ((TextView) tempView).setText((!point.getPointType().equals(FilterTypes.Type.HIGHPASS) && !point.getPointType().equals(FilterTypes.Type.LOWPASS)) ?
                        point.getPointQ() + "" : point.getCrossoverType());
            } catch (Exception ex) {

            }
        }

        tempView = selectedLayout.getChildAt(3);
        if (tempView != null && tempView instanceof TextView) {
            try {
                ((TextView) tempView).setText((!point.getPointType().equals(FilterTypes.Type.HIGHPASS) && !point.getPointType().equals(FilterTypes.Type.LOWPASS)) ?
                        point.getPointBoost() + "" : point.getCrossoverOrder());
            } catch (Exception ex) {

            }
        }

        // Sends after the cells are updated, once for each change made in either editor.
        point.sendMessageToDSP(channelNum);
    }
}
