/*
 * Checks the order in which a Pipeline runs tasks that wait for a free worker. A blocking task
 * keeps the pipeline busy while four tasks of two priorities are queued. Once it is released, the
 * critical tasks run before the medium ones, and each priority keeps its submission order.
 */
package com.vallenex.android.utils.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PipelineTest {

    @Test
    public void waitingTasksRunByPriorityThenInSubmissionOrder() throws Exception {
        Pipeline pipeline = new Pipeline("order", 1);
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        List<String> ran = new CopyOnWriteArrayList<>();
        pipeline.submit(new Pipeline.Task<>(() -> {
            busy.countDown();
            release.await();
            return null;
        }, Pipeline.Priority.MEDIUM));
        // The four tasks are submitted only after the blocker has started, so none of them can run
        // before all are queued.
        assertTrue(busy.await(5, TimeUnit.SECONDS));

        List<Pipeline.Task<?>> tasks = new CopyOnWriteArrayList<>();
        for (String name : Arrays.asList("m1", "c1", "m2", "c2")) {
            Pipeline.Priority priority = name.startsWith("c") ? Pipeline.Priority.CRITICAL : Pipeline.Priority.MEDIUM;
            tasks.add(pipeline.submit(new Pipeline.Task<>(() -> ran.add(name), priority)));
        }
        release.countDown();
        for (Pipeline.Task<?> task : tasks) {
            task.get(5, TimeUnit.SECONDS);
        }
        assertEquals(Arrays.asList("c1", "c2", "m1", "m2"), ran);
    }
}
