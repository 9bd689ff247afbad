package ws.cysano.im.ui.view;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter implements WheelAdapter {

    /**
     * Inclusive range. If minValue exceeds maxValue the count is zero or less, and getItem returns
     * null for every index.
     */
    private int minValue;
    private int maxValue;
    private String format;

    public NumericWheelAdapter() {
        this(0, 9);
    }
    /**
     * Constructor
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    /**
     * Constructor
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }
    
    // Returns "1", "2", etc., or null outside the range
    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            // The format is applied to each value, e.g. "%02d" turns 5 into "05".
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // Inclusive count: 1..31 gives 31 items, and the default 0..9 gives 10.
        return maxValue - minValue + 1;
    }

    @Override
    public int getMaximumLength() {
        // Digits of the larger magnitude, plus one for a minus sign: -5..12 gives 3.
        int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
        int r = Integer.toString(max).length();
        if (minValue < 0) {
            r++;
        }
        return r;
    }
}
