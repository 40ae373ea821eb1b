/*
 * Maps each RoundingMode ordinal to a fixed case number from 1 to 8, so code can switch on an int
 * read from this array instead of on the enum. Each store sits in its own try block that catches
 * NoSuchFieldError, so a constant missing at runtime leaves its slot at 0 rather than failing
 * class initialization.
 */
package unnamed;

import java.math.RoundingMode;

public abstract class RoundingModeSwitchMap {

    public static final int[] $SwitchMap$java$math$RoundingMode;

    static {
        // The array is sized from the runtime enum, so any unlisted ordinal keeps the default 0.
        $SwitchMap$java$math$RoundingMode = new int[RoundingMode.values().length];

        try {
            $SwitchMap$java$math$RoundingMode[RoundingMode.UNNECESSARY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            $SwitchMap$java$math$RoundingMode[RoundingMode.DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            $SwitchMap$java$math$RoundingMode[RoundingMode.FLOOR.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            $SwitchMap$java$math$RoundingMode[RoundingMode.UP.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            $SwitchMap$java$math$RoundingMode[RoundingMode.CEILING.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            $SwitchMap$java$math$RoundingMode[RoundingMode.HALF_DOWN.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            $SwitchMap$java$math$RoundingMode[RoundingMode.HALF_UP.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // For example, the slot at HALF_EVEN's ordinal gets 8.
            $SwitchMap$java$math$RoundingMode[RoundingMode.HALF_EVEN.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

    }
}
