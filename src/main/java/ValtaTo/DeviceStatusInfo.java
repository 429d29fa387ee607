/*
 * Describes a device status word as named bit fields and reads their values from the mask given to
 * setMask. Each title maps to a bit range: a range whose start equals its end is a single flag,
 * and any other range is a numeric field. getValues and getTitles walk the same HashMap, so their
 * orders line up as long as no param is added between the calls.
 */
package ValtaTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

public class DeviceStatusInfo {
    public class DeviceStatusValue {
        public int value;
        public boolean isLogical;

        public DeviceStatusValue(int value, boolean isLogical) {
            this.value = value;
            this.isLogical = isLogical;
        }
    }
    private Map<String, javafx.util.Pair<Integer, Integer>> bitNumberValueTitles = new HashMap<>();
    private int mask;
    private String name;

    public DeviceStatusInfo(String name) {
        this.name = name;
    }

    void setMask(int mask) {
        this.mask = mask;
    }

    /**
     * Add new logical param
     *
     * @param bitNumber
     * @param title
     */
    public void addLogicalParam(int bitNumber, String title) {
        // Adding a title again replaces its earlier bits.
        bitNumberValueTitles.put(title, new javafx.util.Pair<>(bitNumber, bitNumber));
    }

    /**
     * Add new numeric param
     *
     * @param bitNumberStart
     * @param bitNumberEnd
     * @param title
     */
    public void addNumericParam(int bitNumberStart, int bitNumberEnd, String title) {
        bitNumberValueTitles.put(title, new Pair<>(bitNumberStart, bitNumberEnd));
    }

    public String getName() {
        return name;
    }

    public Set<String> getTitles() {
        return bitNumberValueTitles.keySet();
    }

    /**
     * Takes end - start bits from the 1-based position start; with end 5 and start 2 this gives
     * (number >> 1) & 0b111.
     */
    private static int bitExtracted(int number, int end, int start) {
        return ((1 << (end - start)) - 1) & (number >> (start - 1));
    }

    public List<DeviceStatusValue> getValues() {
        List<DeviceStatusValue> values = new ArrayList<>();
        for (Pair<Integer, Integer> bitInterval: bitNumberValueTitles.values()) {
            int startBit = bitInterval.getKey();
            int endBit = bitInterval.getValue();
            // A numeric param added with equal start and end is read as a flag.
            boolean isLogical = startBit == endBit;
            int intVal = 0;

            if (isLogical) {
                // Flags use startBit as a 0-based shift, while numeric ranges go through
                // bitExtracted, which treats start as 1-based; flag bit 2 therefore reads the
                // mask's value-4 bit.
                intVal = (mask >> startBit) & 0x1;
            } else {
                intVal = bitExtracted(mask, endBit, startBit);
            }
            values.add(new DeviceStatusValue(intVal, isLogical));
        }
        return values;
    }
}
