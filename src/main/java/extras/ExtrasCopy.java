package extras;

import kotlin.jvm.internal.Intrinsics;

public final class ExtrasCopy extends Extras {
	/**
	 * Copy constructor to populate this one with data from
	 * another {@link Extras}.
	 *
	 * @param initialExtras source of data we should copy
	 */
	public ExtrasCopy( final Extras initialExtras ) {
		// A null source is rejected before any entry is copied.
		Intrinsics.checkNotNullParameter( initialExtras, "initialExtras" );
		values.putAll( initialExtras.values );
	}
}
