package ru.dalbedor.dalbedor_c12.Client.Filter;

import java.util.ArrayList;
import java.util.List;

import ru.dalbedor.dalbedor_c12.Client.Transmitter;
import ru.dalbedor.dalbedor_c12.Function.BiQuadraticFilter;
import ru.dalbedor.dalbedor_c12.Function.GetStringFromFloat;

/**
 * Точка эквалайзера: пик (частота, добротность, уровень) или кроссовер (тип и порядок).
 * Записывается на платформу в том же виде, в каком её читает FragmentEqualizer.
 */
public abstract class FilterPoint {
    /**
     * Crossover types by the code the record carries; the same strings, in the same order, as
     * R.array.crossoverTypes.
     */
    public static final String[] CROSSOVER_TYPES = {"NONE", "BUTTERWORTH", "BESSEL"};
    /**
     * Packet of the crossover record, which holds both crossover points of a channel.
     */
    private static final String CROSSOVER_PACKET = "10";

    /**
     * The last crossover point built without a partner; the next one of the other kind is paired
     * with it (FragmentEqualizer builds the high-pass and then the low-pass of the channel).
     */
    private static FilterPoint unpairedCrossover;

    private int pointId;
    private FilterTypes.Type pointType;
    private int pointFreq;
    /**
     * Set only by the peak constructor. A crossover point sends no Q or boost.
     */
    private float pointQ;
    private float pointBoost;
    private String crossoverType;
    /**
     * Must parse as a decimal int: getPointFilters and sendMessageToDSP both parse it.
     */
    private String crossoverOrder;
    private boolean pointState;
    private Transmitter tr;
    /**
     * The other crossover point of the channel. It is null for a peak and for a crossover that was
     * never paired.
     */
    private FilterPoint partner;

    // Пиковая точка
    public FilterPoint(int pointId, FilterTypes.Type pointType, int pointFreq, float pointQ, float pointBoost,
                       boolean pointState, Transmitter tr) {
        this.pointId = pointId;
        this.pointType = pointType;
        this.pointFreq = pointFreq;
        this.pointQ = pointQ;
        this.pointBoost = pointBoost;
        this.pointState = pointState;
        this.tr = tr;
    }

    // Точка кроссовера
    public FilterPoint(int pointId, FilterTypes.Type pointType, int pointFreq, String crossoverType, String crossoverOrder,
                       boolean pointState, Transmitter tr) {
        this.pointId = pointId;
        this.pointType = pointType;
        this.pointFreq = pointFreq;
        this.crossoverType = crossoverType;
        this.crossoverOrder = crossoverOrder;
        this.pointState = pointState;
        this.tr = tr;

        // A crossover of the other pass type takes the waiting one as partner and both are linked.
        // One of the same type replaces the waiting one, which then keeps a null partner.
        if (unpairedCrossover != null && unpairedCrossover.pointType != pointType) {
            partner = unpairedCrossover;
            unpairedCrossover.partner = this;
            unpairedCrossover = null;
        } else {
            unpairedCrossover = this;
        }
    }

    /**
     * Redraws the chart after the point was edited.
     */
    public abstract void repaintGraph();

    public FilterTypes.Type getPointType() {
        return pointType;
    }

    /**
     * The type code of a peak record: the position in FilterTypes.Type (0 is PEAK).
     */
    public void setPointType(int code) {
        // A code outside 0..values().length-1 throws ArrayIndexOutOfBoundsException.
        pointType = FilterTypes.Type.values()[code];
    }

    public int getPointFreq() {
        return pointFreq;
    }

    public void setPointFreq(int pointFreq) {
        this.pointFreq = pointFreq;
    }

    public float getPointQ() {
        return pointQ;
    }

    public void setPointQ(float pointQ) {
        this.pointQ = pointQ;
    }

    public float getPointBoost() {
        return pointBoost;
    }

    public void setPointBoost(float pointBoost) {
        this.pointBoost = pointBoost;
    }

    public boolean getPointState() {
        return pointState;
    }

    public void setPointState(boolean pointState) {
        this.pointState = pointState;
    }

    public String getCrossoverType() {
        return crossoverType;
    }

    public void setCrossoverType(String crossoverType) {
        this.crossoverType = crossoverType;
    }

    /**
     * The type code of a crossover record, a position in CROSSOVER_TYPES.
     */
    public void setCrossoverType(int code) {
        // A code outside 0..2 throws ArrayIndexOutOfBoundsException.
        crossoverType = CROSSOVER_TYPES[code];
    }

    public String getCrossoverOrder() {
        return crossoverOrder;
    }

    public void setCrossoverOrder(String crossoverOrder) {
        this.crossoverOrder = crossoverOrder;
    }

    // Положения ползунков
    public int getPointFreqForSeek() {
        return (int) SeekValues.getFecProgressFromValue(pointFreq);
    }

    public void setPointFreqFromSeek(int progress) {
        pointFreq = (int) Math.round(SeekValues.getFecValue(progress));
    }

    public int getPointQForSeek() {
        return (int) SeekValues.getQProgressFromValue(pointQ);
    }

    public void setPointQFromSeek(int progress) {
        pointQ = (float) SeekValues.getQValue(progress);
    }

    public int getPointBoostForSeek() {
        return (int) SeekValues.getBoostProgressFromValue(pointBoost);
    }

    public void setPointBoostFromSeek(int progress) {
        pointBoost = (float) SeekValues.getBoostValue(progress);
    }

    private boolean isCrossover() {
        return pointType.equals(FilterTypes.Type.HIGHPASS) || pointType.equals(FilterTypes.Type.LOWPASS);
    }

    /**
     * The filters of the point: one for a peak; for a crossover of order n a cascade of n / 2
     * second-order sections and a first-order one when n is odd (Butterworth sections take the Q
     * of the n-th order Butterworth poles, Bessel ones the second-order Bessel Q). None for a disabled point or the type NONE.
     */
    public List<BiQuadraticFilter> getPointFilters() {
        List<BiQuadraticFilter> filters = new ArrayList<>();
        // A disabled point adds nothing, so the chart draws it flat.
        if (!pointState) {
            return filters;
        }
        if (!isCrossover()) {
            filters.add(new BiQuadraticFilter(pointType, pointFreq, BiQuadraticFilter.DSP_SAMPLE_RATE, pointQ, pointBoost));
            return filters;
        }
        boolean bessel = crossoverType.equals("BESSEL");
        // "NONE", or any other string, yields no filters.
        if (!bessel && !crossoverType.equals("BUTTERWORTH")) {
            return filters;
        }
        boolean lowPass = pointType.equals(FilterTypes.Type.LOWPASS);
        // An order that is not a decimal number throws NumberFormatException.
        int order = Integer.parseInt(crossoverOrder);
        for (int k = 1; k <= order / 2; k++) {
            if (bessel) {
                // Every Bessel section is the same: BiQuadraticFilter fixes its Q at 1/sqrt(3) and
                // ignores the Q and gain passed here.
                filters.add(new BiQuadraticFilter(lowPass ? FilterTypes.Type.BESSEL_LP : FilterTypes.Type.BESSEL_HP,
                        pointFreq, BiQuadraticFilter.DSP_SAMPLE_RATE, 0, 0));
            } else {
                // The Q of pole pair k, for example order 4: k=1 gives 1/(2 sin(pi/8)) = 1.307 and
                // k=2 gives 0.541. Order 2 gives 0.707.
                double q = 1 / (2 * Math.sin((2 * k - 1) * Math.PI / (2 * order)));
                filters.add(new BiQuadraticFilter(pointType, pointFreq, BiQuadraticFilter.DSP_SAMPLE_RATE, q, 0));
            }
        }
        // Order 3 is one biquad (Q 1.0) plus this first-order section.
        if (order % 2 == 1) {
            filters.add(new BiQuadraticFilter(lowPass ? FilterTypes.Type.LOWPASS_FIRST : FilterTypes.Type.HIGHPASS_FIRST,
                    pointFreq, BiQuadraticFilter.DSP_SAMPLE_RATE, 0, 0));
        }
        return filters;
    }

    private static String crossoverTypeCode(FilterPoint point) {
        for (int i = 0; i < CROSSOVER_TYPES.length; i++) {
            if (CROSSOVER_TYPES[i].equals(point.crossoverType)) {
                return GetStringFromFloat.getIntHEXStringFromIntValue(i);
            }
        }
        // An unknown type string is sent as code 0, the same as NONE.
        return GetStringFromFloat.getIntHEXStringFromIntValue(0);
    }

    private static String stateCode(FilterPoint point) {
        return GetStringFromFloat.getIntHEXStringFromIntValue(point.pointState ? 1 : 0);
    }

    private static String floatHex(float value) {
        // Raw IEEE 754 bits, not 5.23 fixed point: 6.0f gives "40C00000".
        return String.format("%08X", Float.floatToIntBits(value));
    }

    /**
     * Redraws the chart and writes the point to the platform: block 202 for channel 0, 206 +
     * channel for the others. A peak record is boost, Q (floats), frequency (4 digits), type and
     * state; the crossover record (packet 10) holds the low-pass and then the high-pass values of
     * the channel: frequencies, types, orders, states, then the high-pass and low-pass states.
     */
    public void sendMessageToDSP(int channelNum) {
        repaintGraph();
        // Channel 0 gives "202", 1 gives "207", 2 gives "208".
        String block = "" + (channelNum == 0 ? 202 : 206 + channelNum);
        if (!isCrossover()) {
            // The id is two decimal digits (3 gives "03"). Boost 6.0, Q 1.0, 1000 Hz PEAK, on
            // gives "40C00000" + "3F800000" + "03E8" + "00" + "01".
            tr.sendSetMessage("ANDROID", block, String.format("%02d", pointId),
                    floatHex(pointBoost) + floatHex(pointQ) + GetStringFromFloat.GetIntToHex(pointFreq)
                            + GetStringFromFloat.getIntHEXStringFromIntValue(pointType.ordinal()) + stateCode(this));
        } else {
            // The partner must be set. This is not the case for a crossover point that was never
            // paired.
            FilterPoint lp = pointType.equals(FilterTypes.Type.LOWPASS) ? this : partner;
            FilterPoint hp = lp == this ? partner : this;
            // The orders are parsed as decimal and sent as two hex digits: "4" gives "04".
            tr.sendSetMessage("ANDROID", block, CROSSOVER_PACKET,
                    GetStringFromFloat.GetIntToHex(lp.pointFreq) + GetStringFromFloat.GetIntToHex(hp.pointFreq)
                            + crossoverTypeCode(lp) + crossoverTypeCode(hp)
                            + GetStringFromFloat.getIntHEXStringFromIntValue(Integer.parseInt(lp.crossoverOrder))
                            + GetStringFromFloat.getIntHEXStringFromIntValue(Integer.parseInt(hp.crossoverOrder))
                            + stateCode(lp) + stateCode(hp) + stateCode(hp) + stateCode(lp));
        }
    }
}
