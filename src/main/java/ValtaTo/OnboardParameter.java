/*
 * Tracks one onboard setting as a confirmed value, a pending new value, an acknowledged flag and a
 * millisecond timestamp. Local edits through modifyValue or restoreDefaultValue set the pending
 * value and clear the flag. Replies applied through tryAckNewValue or isValueUpdated copy the
 * received value into both fields and set the flag again. Every state change refreshes the
 * timestamp, which ParamService uses to choose the longest-waiting unacknowledged parameter.
 */
package ValtaTo;

import java.time.Instant;

public class OnboardParameter {
    private long    lastModificationTs;

    private float value;
    private float newValue;

    private boolean isAcked;

    private int index;

    private String name;

    /**
     * The bounds stay at 0 and 1 until setMinMaxBounds supplies the values read from a reply.
     */
    private float min;
    private float max;


    public OnboardParameter(String name, int index, float initialValue) {

        this.name = name;
        this.index = index;
        value = initialValue;
        newValue = initialValue;
        isAcked = true;
        min = 0;
        max = 1;

        lastModificationTs = Instant.now().toEpochMilli();
    }

    /**
     * Compares against the confirmed value, not the pending one: with value 1.0 and 2.0 pending,
     * calling it with 1.0 returns false and leaves 2.0 pending.
     */
    public boolean modifyValue(float value) {
        if (this.value != value) {
            newValue = value;
            isAcked = false;
            lastModificationTs = Instant.now().toEpochMilli();
            return true;
        }
        return false;
    }

    public boolean restoreDefaultValue() {
        // Special Float.MAX_VALUE is used to indicate that parameter should be restored to default value
        if (newValue != Float.MAX_VALUE) {
            newValue = Float.MAX_VALUE;
            isAcked = false;
            lastModificationTs = Instant.now().toEpochMilli();
            return true;
        }
        return false;
    }

    public boolean isRestoringDefault() {
        return newValue == Float.MAX_VALUE;
    }

    public boolean tryAckNewValue(float value) {
        // Accepts the reply in two cases: a change is pending and the reply equals the pending
        // value, or a default restore is pending, where any returned value is taken as the new
        // default.
        if ((isAcked == false) && (value == newValue) ||
                (newValue == Float.MAX_VALUE)) {
            this.value = value;
            newValue = value;
            isAcked = true;
            lastModificationTs = Instant.now().toEpochMilli();
            return true;
        }
        return false;
    }

    /**
     * Applies any differing reply as the new confirmed value and marks it acknowledged, which
     * drops whatever change was pending.
     */
    public boolean isValueUpdated(float value) {
        if (value != this.value) {
            this.value = value;
            newValue = value;
            isAcked = true;
            lastModificationTs = Instant.now().toEpochMilli();
            return true;
        }
        return false;
    }

    public boolean isAcked() {
        return isAcked;
    }

    public long getLastModificationTs() {
        return lastModificationTs;
    }

    public void setLastModificationTsToNow() {
        lastModificationTs = Instant.now().toEpochMilli();
    }

    public String getName() {
        return name;
    }

    public float getNewValue() {
        return newValue;
    }

    public float getValue() {
        return value;
    }
    public void setMinMaxBounds(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
