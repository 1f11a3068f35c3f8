package extras;

import runtime.Checks;

public final class ExtrasCopy extends Extras {
	/**
	 * Copy constructor to populate this one with data from
	 * another {@link Extras}.
	 *
	 * @param initialExtras source of data we should copy
	 */
	public ExtrasCopy( final Extras initialExtras ) {
		// A null source is rejected before any entry is copied.
		Checks.checkParameter( initialExtras, "initialExtras" );
		values.putAll( initialExtras.values );
	}
}
