/*
 * Receives the outcome of an AssetFetcher: either a failure signal or an indexed result.
 */
package tasks;

import java.io.Serializable;

public interface FetchCallback {
        void onFailure();

        void onResult(int index, Serializable payload);
}
