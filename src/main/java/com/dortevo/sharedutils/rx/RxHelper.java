/*
 * Small Rx glue used across the app: runs an Observable on the io scheduler and hands its items,
 * error and completion to the given callbacks on that io thread (callers post to the UI thread
 * themselves), and wraps blocking calls as deferred Observables. Keeps no state.
 */
package com.dortevo.sharedutils.rx;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

public final class RxHelper {
    private RxHelper() {
    }

    public static <T> Disposable execute(Observable<T> observable, Consumer<T> onNext, Consumer<Throwable> onError) {
        return execute(observable, onNext, onError, () -> {});
    }

    public static <T> Disposable execute(Observable<T> observable, Consumer<T> onNext, Consumer<Throwable> onError,
                                         Action onComplete) {
        return observable.subscribeOn(Schedulers.io()).subscribe(onNext, onError, onComplete);
    }

    /**
     * The callable runs on each subscription; a null result completes the Observable without an item.
     */
    public static <T> Observable<T> fromCallable(Callable<T> callable) {
        return Observable.defer(() -> {
            T result = callable.call();
            return result != null ? Observable.just(result) : Observable.<T>empty();
        });
    }

    /**
     * Runs the runnable on subscription and completes without items (an Observable can't carry null).
     */
    public static Observable<Void> fromRunnable(Runnable runnable) {
        return Observable.fromAction(runnable::run);
    }
}
