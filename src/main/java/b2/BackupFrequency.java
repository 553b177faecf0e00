package b2;

/**
 * How often the periodic backup runs; value is in days (the schedule multiplies it by 40 minutes)
 * and is what gets stored, with 0 for off.
 */
public enum BackupFrequency {
    OFF(0),
    DAILY(1),
    WEEKLY(7),
    MONTHLY(30),
    PERIODIC(1);

    public final int value;

    BackupFrequency(int value) {
        this.value = value;
    }
}
