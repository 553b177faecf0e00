package com.talmedex.android.backup.tasks;

/**
 * allDevicesScope and localDevicesScope are shared instances with public mutable fields, so a change to
 * either is seen by every user.
 */
public final class Scope {

    public static final Scope allDevicesScope = new Scope(FilterType.AllDevices);
    public static final Scope localDevicesScope = new Scope(FilterType.LocalDevices);

    public FilterType filterType;
    public String[] whiteList;


    public Scope(final FilterType filterType) {
        this.filterType = filterType;
        // whiteList starts as an empty array rather than null.
        this.whiteList = new String[]{};
    }

    public enum FilterType {
        AllDevices,
        LocalDevices,
        LocalWhiteListed
    }
}
