package app.call;

import platform.BatteryHelper;

/**
 * Abstract with no members; it adds nothing beyond a separate BatteryHelper subtype.
 */
public abstract class PlaceholderSlotB extends BatteryHelper {}
