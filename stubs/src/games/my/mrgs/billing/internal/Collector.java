/*
 * Stands in for the game SDK's collector: gathers a result in one or more steps and hands it, or
 * the error that ended it, to one callback.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

public interface Collector<T> {
    interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailed(MRGSError error);
    }

    void collect(ResultCallback<T> callback);
}
