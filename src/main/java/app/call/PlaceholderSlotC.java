package app.call;

import platform.BatteryHelper;

/**
 * Declares no members, so all behavior comes from BatteryHelper.
 */
public abstract class PlaceholderSlotC extends BatteryHelper {}
