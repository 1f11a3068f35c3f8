package app.call;

import platform.BatteryHelper;

/**
 * Abstract and empty; a distinct type extending BatteryHelper with nothing added.
 */
public abstract class PlaceholderSlotF extends BatteryHelper {}
