/*
 * ViewModel whose SparseList is emptied when the ViewModel is cleared; it also shares one static
 * MultiCallback.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

import containers.SparseList;

import shared.MultiCallback;

public class ArrayViewModel extends ViewModel {
	public static final MultiCallback pool = new MultiCallback( 4 );

	public final SparseList items = new SparseList();

	@Override
	protected final void onCleared() {
		final SparseList items = this.items;
		final int size = items.size;
		final Object[] values = items.values;
		// Nulls only the slots below size so the held objects can be collected, then resets size;
		// the backing array keeps its capacity.
		for (int i = 0; i < size; i++)
			values[i] = null;
		items.size = 0;
	}
}
