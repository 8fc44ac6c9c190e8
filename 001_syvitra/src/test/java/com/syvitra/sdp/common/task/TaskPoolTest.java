/*
 * Runs tasks in named groups on a TaskPool. It checks that join waits for the tasks and reports
 * whether all of them succeeded, and that the monitor hears of each start, completion and failure.
 */
package com.syvitra.sdp.common.task;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

import com.syvitra.sdp.common.test.ITestGroups;

@Test(groups = ITestGroups.UNIT_TESTS)
public class TaskPoolTest {

	static class Monitor implements ITaskMonitor {
		/**
		 * Concurrent sets, since the callbacks come from the pool's threads.
		 */
		Set<String> started = ConcurrentHashMap.newKeySet();
		Set<String> completed = ConcurrentHashMap.newKeySet();
		Set<String> errored = ConcurrentHashMap.newKeySet();

		public void taskStarted(Task task) { started.add(task.getName()); }
		public void taskCompleted(Task task) { completed.add(task.getName()); }
		public void taskErrored(Task task, Throwable error) { errored.add(task.getName()); }
	}

	public void groupsRunOnPoolAndReportToMonitor() {
		TaskPool pool = new TaskPool(2);
		Monitor monitor = new Monitor();
		pool.setTaskMonitor(monitor);
		AtomicInteger sum = new AtomicInteger();
		try {
			TaskGroup group = pool.newGroup("sum");
			for (int i = 1; i <= 10; i++) {
				// Copied to an effectively final local so the lambda can capture it.
				int value = i;
				group.execute("t" + i, () -> {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
					sum.addAndGet(value);
				});
			}
			assertTrue(group.join());
			// 1 + 2 + ... + 10 = 55, so every task ran once.
			assertEquals(sum.get(), 55);
			assertEquals(monitor.started.size(), 10);
			assertEquals(monitor.completed.size(), 10);

			TaskGroup failing = pool.newGroup("failing");
			failing.execute("ok", () -> sum.incrementAndGet());
			failing.execute("bad", () -> { throw new IllegalStateException("boom"); });
			// One throwing task is enough for join to return false, and only that task is reported
			// as errored.
			assertFalse(failing.join());
			assertEquals(monitor.errored, Set.of("bad"));
		} finally {
			pool.close();
		}

		// A pool of one thread also reports a failed task through join.
		TaskPool single = new TaskPool(1);
		TaskGroup group = single.newGroup("inline");
		group.execute("bad", () -> { throw new IllegalStateException("boom"); });
		assertFalse(group.join());
	}
}
