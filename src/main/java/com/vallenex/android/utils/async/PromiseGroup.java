/*
 * Combines the results of several promises into one promise. When the group's work starts, it
 * subscribes to every member at the group's priority. It stores each member's value or error by
 * index and counts down, and the member that finishes last runs the combine function on the whole
 * array. If combine returns a Present that carries a promise, the group resolves with that
 * promise. Any other Future is wrapped with forFuture, and null resolves to a null value.
 */
package com.vallenex.android.utils.async;

import com.vallenex.android.utils.Functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A promise over several promises: once every one of them has a result (value or error), the
 * function turns their results, in the given order, into the group's result.
 */
public class PromiseGroup<R, T> extends Promise<R> {
    public PromiseGroup(Functions.FN<Future<R>, ? super Future<T>> combine, List<? extends Promise<? extends T>> members) {
        // The list is copied, so later changes to the caller's list leave the group's members as
        // they were.
        this(combine, new ArrayList<>(members));
    }

    public PromiseGroup(Functions.FN<Future<R>, ? super Future<T>> combine, Promise<? extends T>[] members) {
        this(combine, new ArrayList<>(Arrays.asList(members)));
    }

    @SuppressWarnings("unchecked")
    private PromiseGroup(Functions.FN<Future<R>, ? super Future<T>> combine, ArrayList<Promise<? extends T>> members) {
        super((target, priority) -> {
            // One slot per member, filled by index, so combine sees results in the members' order
            // whatever order they finish in; with three members finishing 2, 0, 1, results[0]
            // still holds member 0's result.
            Future<T>[] results = new Future[members.size()];
            // A one-element array, so the callbacks can count down; it is only changed under the
            // results lock.
            int[] left = {members.size()};
            Runnable finish = () -> {
                try {
                    Future<R> combined = combine.apply(results);
                    if (combined instanceof Present && ((Present<R>) combined).promise != null) {
                        target.resolve(((Present<R>) combined).promise);
                    } else {
                        target.resolve(combined == null ? null : forFuture(combined));
                    }
                } catch (Exception e) {
                    // A combine function that throws fails the group with that exception.
                    target.fail(e);
                }
            };
            // With no members the count never reaches zero, so the group finishes at once,
            // combining an empty array.
            if (members.isEmpty()) {
                finish.run();
            }
            for (int i = 0; i < members.size(); i++) {
                final int index = i;
                ((Promise<T>) members.get(i)).subscribe(priority, new Callback<T>() {
                    @Override
                    protected void onArrival(T value) {
                        arrived(new Present<>(value));
                    }

                    @Override
                    protected void onError(Exception cause) {
                        arrived(new HopelessFuture<>(cause));
                    }

                    private void arrived(Future<T> result) {
                        boolean last;
                        synchronized (results) {
                            results[index] = result;
                            // Counting down under the lock means only the arrival that brings the
                            // count to zero sees last as true and runs finish, even when members
                            // finish on different threads.
                            last = --left[0] == 0;
                        }
                        if (last) {
                            finish.run();
                        }
                    }
                });
            }
        });
    }
}
