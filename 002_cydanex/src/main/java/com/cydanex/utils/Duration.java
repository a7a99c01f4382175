/*
 * Keeps a count together with the unit it was given in, and converts to milliseconds only for
 * ordering. Durations in different units therefore compare by length.
 */
package com.cydanex.utils;

/**
 * A length of time in one unit, e.g. new Duration(5, Unit.SECONDS) prints as "5 s".
 */
public class Duration implements Comparable<Duration>
{
    public enum Unit
    {
        MILLISECONDS(1, "ms"),
        SECONDS(1000, "s");

        private final long millis;
        private final String symbol;

        Unit(long millis, String symbol)
        {
            this.millis = millis;
            this.symbol = symbol;
        }
    }

    private final long value;
    private final Unit unit;

    public Duration(long value, Unit unit)
    {
        this.value = value;
        this.unit = unit;
    }

    public long inMillis()
    {
        // Multiplies by the unit's factor: 5 SECONDS gives 5 * 1000 = 5000.
        return value * unit.millis;
    }

    @Override
    public int compareTo(Duration that)
    {
        // Compares lengths, not units: 1000 ms and 1 s compare as 0, yet print differently.
        return Long.compare(inMillis(), that.inMillis());
    }

    @Override
    public String toString()
    {
        return value + " " + unit.symbol;
    }
}
