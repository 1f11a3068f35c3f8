/*
 * Declares an abstract subclass of BatteryHelper that adds no members.
 */
package app.call;

import helper.BatteryHelper;

public abstract class PlaceholderSlotA extends BatteryHelper {}
