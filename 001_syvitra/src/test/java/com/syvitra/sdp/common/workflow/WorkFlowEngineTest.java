/*
 * Runs the workflows defined in /workflows.xml through one WorkFlowExecutionManager backed by
 * InMemoryStateManager, and checks what they did. Each step class writes to LOG under its
 * execution id, and run starts a workflow with the context attribute customer set to acme. Outcome
 * turns the executor callback into a future that the test waits on before it reads LOG, the stored
 * statuses and the listener's events. The tests run single-threaded because they share the static
 * LOG, FAILING and GATE and the manager started once in start.
 */
package com.syvitra.sdp.common.workflow;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import com.syvitra.sdp.common.test.ITestGroups;
import com.syvitra.sdp.common.test.IWorkFlowHandler;
import com.syvitra.sdp.common.test.IWorkFlowListener;
import com.syvitra.sdp.common.workflow.data.StepDetails;
import com.syvitra.sdp.common.workflow.data.WorkFlowInfoFactory;
import com.syvitra.sdp.common.workflow.executor.IExecutorCallback;

@Test(groups = ITestGroups.FUNCTIONAL_TESTS, singleThreaded = true)
public class WorkFlowEngineTest {

	// What the steps did, by execution id
	static final Map<String, List<String>> LOG = new ConcurrentHashMap<>();
	/**
	 * Entries of the form executionId/customer, added by Handler when a run is discarded.
	 */
	static final List<String> DISCARDED = Collections.synchronizedList(new ArrayList<>());
	/**
	 * While this is true, Flaky throws; the failing test clears it before resuming.
	 */
	static final AtomicBoolean FAILING = new AtomicBoolean(true);
	/**
	 * Holds Gate back until the stop test counts it down; once opened, it stays open for any later
	 * run.
	 */
	static final CountDownLatch GATE = new CountDownLatch(1);

	static void log(IWorkFlowContext context, String text) {
		// One synchronized list per execution, created on first use, since steps on parallel
		// branches can log at the same time.
		LOG.computeIfAbsent(context.getExecutionId(), id -> Collections.synchronizedList(new ArrayList<>())).add(text);
	}

	public static class Params {
		private String label;
		private int count;

		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
	}

	/**
	 * Logs its label with the customer attribute, for example one/acme.
	 */
	public static class Record implements ISimpleWorkFlowStep<Params> {
		public boolean execute(IWorkFlowContext context, Params input) {
			log(context, input.getLabel() + "/" + context.getAttribute("customer"));
			return true;
		}
	}

	/**
	 * Keeps its own call count in step memory and returns false until that count reaches count.
	 * With count 3 it logs poll-1 and poll-2, returning false, then poll-3, returning true, and
	 * the test expects exactly those three calls.
	 */
	public static class Poll implements ISimpleWorkFlowStep<Params> {
		public boolean execute(IWorkFlowContext context, Params input) {
			Integer polls = (Integer) context.getStepMemoryAttribute("polls");
			polls = (polls == null) ? 1 : polls + 1;
			context.setStepMemoryAttribute("polls", polls);
			log(context, "poll-" + polls);
			return polls >= input.getCount();
		}
	}

	public static class Item implements ISimpleWorkFlowStep<Object> {
		public boolean execute(IWorkFlowContext context, Object input) {
			// The fan-out test expects one call for each of x, y and z.
			log(context, "item-" + context.getStepData("item"));
			return true;
		}
	}

	public static class Skip implements ISimpleWorkFlowStep<Object> {
		public boolean execute(IWorkFlowContext context, Object input) {
			// The skipping test expects the step to end SKIPPED and the flow to go on.
			throw new SkipStepException("nothing to do");
		}
	}

	public static class Flaky implements ISimpleWorkFlowStep<Object> {
		public boolean execute(IWorkFlowContext context, Object input) throws IOException {
			// a checked exception ends the step as a runtime one does
			if (FAILING.get()) {
				throw new IOException("flaky failure");
			}
			log(context, "flaky");
			return true;
		}
	}

	public static class Gate implements ISimpleWorkFlowStep<Object> {
		public boolean execute(IWorkFlowContext context, Object input) throws InterruptedException {
			// Logged before waiting, so the stop test can see that the step has started.
			log(context, "gate");
			// True once the gate opens; false if 20 seconds pass without it.
			return GATE.await(20, TimeUnit.SECONDS);
		}
	}

	public static class Usage implements ICompositeWorkFlowStep<Object> {
		public void preexecute(IWorkFlowContext context, Object input) {
			// Uses the runtime class name, so the subclass Definition logs pre-Definition.
			log(context, "pre-" + getClass().getSimpleName());
		}

		public void postexecute(IWorkFlowContext context, Object input) {
			log(context, "post-" + getClass().getSimpleName());
		}
	}

	public static class Definition extends Usage {
	}

	public static class Labelled implements ICompositeWorkFlowStep<Params> {
		public void preexecute(IWorkFlowContext context, Params input) {
			log(context, "pre-" + input.getLabel());
		}

		public void postexecute(IWorkFlowContext context, Params input) {
			log(context, "post-" + input.getLabel());
		}
	}

	public static class Extra implements ISimpleWorkFlowStep<Object> {
		public boolean execute(IWorkFlowContext context, Object input) {
			// Reads the colour extra property of the step being run; the labelled test expects
			// red.
			log(context, context.getCurrentStep().getExtraProperties().get("colour"));
			return true;
		}
	}

	public static class Handler implements IWorkFlowHandler {
		public void onDiscard(String executionId, IWorkFlowContext context) {
			DISCARDED.add(executionId + "/" + context.getAttribute("customer"));
		}
	}

	static class Outcome implements IExecutorCallback {
		/**
		 * Completed by the first callback only, because CompletableFuture ignores later
		 * completions. completions counts every completed call, so a second one still shows.
		 */
		CompletableFuture<String> result = new CompletableFuture<>();
		Exception error;
		AtomicInteger completions = new AtomicInteger();

		public void completed() { completions.incrementAndGet(); result.complete("completed"); }
		public void errored(Exception exception) { error = exception; result.complete("errored"); }
		public void stopped() { result.complete("stopped"); }
		public void restartRequired() { result.complete("restart-required"); }

		String await() throws Exception {
			// Times out after 20 seconds, which fails the test instead of hanging it.
			return result.get(20, TimeUnit.SECONDS);
		}
	}

	static class Listener implements IWorkFlowListener {
		List<String> events = Collections.synchronizedList(new ArrayList<>());

		public void completed(String executionId) { events.add("completed:" + executionId); }
		public void errored(String executionId) { events.add("errored:" + executionId); }
		public void discarded(String executionId) { events.add("discarded:" + executionId); }
		public void stepCompleted(IWorkFlowContext context, StepDetails details) { }
		public void stopped(String executionId) { events.add("stopped:" + executionId); }

		// The listener hears of the end after the callback does
		boolean heard(String event) throws InterruptedException {
			// Up to 200 checks 10 ms apart, about two seconds in all.
			for (int i = 0; i < 200 && !events.contains(event); i++) {
				Thread.sleep(10);
			}
			return events.contains(event);
		}
	}

	private WorkFlowInfoFactory factory = new WorkFlowInfoFactory();
	private InMemoryStateManager stateManager = new InMemoryStateManager();
	private Listener listener = new Listener();
	private WorkFlowExecutionManager manager = new WorkFlowExecutionManager();

	/**
	 * alwaysRun makes TestNG run this setup whatever groups are selected, and every test needs the
	 * started manager.
	 */
	@BeforeClass(alwaysRun = true)
	public void start() {
		factory.setResources(Arrays.asList("/workflows.xml"));
		factory.init();
		manager.setWorkFlowInfoFactory(factory);
		manager.setStateManager(stateManager);
		manager.setWorkFlowListener(listener);
		manager.setDaemonWorkflowMonitorSleepTime(200);
		manager.start();
	}

	private String run(String name, Outcome outcome) {
		// The workflow name doubles as the init parameter, and the returned id is the key into
		// LOG.
		return manager.executeWorkFlow(name, new WorkFlowInitParam(name), Collections.singletonMap("customer", "acme"), outcome);
	}

	/**
	 * Searches only the steps directly on the given branches, not sub-branches or sub-steps;
	 * returns null when no step has the name.
	 */
	private static WorkFlowStep step(List<WorkFlowBranch> branches, String name) {
		for (WorkFlowBranch branch : branches) {
			for (WorkFlowStep step : branch.getSteps() == null ? Collections.<WorkFlowStep>emptyList() : branch.getSteps()) {
				if (step.getName().equals(name)) {
					return step;
				}
			}
		}
		return null;
	}

	public void branchesOfSimpleStepsComplete() throws Exception {
		Outcome outcome = new Outcome();
		String id = run("two-branches", outcome);
		assertEquals(outcome.await(), "completed");
		// The exact order shows the steps ran one after another across both branches.
		assertEquals(LOG.get(id), Arrays.asList("one/acme", "two/acme", "three/acme"));
		assertEquals(manager.getWorkFlowStatus(id), WorkFlowStatus.COMPLETED);
		assertTrue(listener.heard("completed:" + id));
	}

	public void stepReturningFalseIsPolledAgain() throws Exception {
		Outcome outcome = new Outcome();
		String id = run("polling", outcome);
		assertEquals(outcome.await(), "completed");
		assertEquals(LOG.get(id), Arrays.asList("poll-1", "poll-2", "poll-3"));
	}

	public void stepRefRunsCommonCompositeInOrder() throws Exception {
		Outcome outcome = new Outcome();
		String id = run("composite", outcome);
		assertEquals(outcome.await(), "completed");
		// The hooks nest: the outer composite's pre runs first and its post runs last, around the
		// inner composite's hooks and the children.
		assertEquals(LOG.get(id), Arrays.asList("pre-Usage", "pre-Definition", "child-a/acme", "child-b/acme",
				"post-Definition", "post-Usage"));
	}

	public void listDataProviderFansStepOut() throws Exception {
		Outcome outcome = new Outcome();
		String id = run("fan-out", outcome);
		assertEquals(outcome.await(), "completed");
		// Compares sets because the items may run in any order; the size check rules out
		// duplicates.
		assertEquals(new HashSet<>(LOG.get(id)), new HashSet<>(Arrays.asList("item-x", "item-y", "item-z")));
		assertEquals(LOG.get(id).size(), 3);
	}

	public void parallelBranchCompletes() throws Exception {
		Outcome outcome = new Outcome();
		String id = run("parallel", outcome);
		assertEquals(outcome.await(), "completed");
		assertEquals(new HashSet<>(LOG.get(id)), new HashSet<>(Arrays.asList("left/acme", "right/acme")));
		// The stored sub-branch status was set through updateBranchStatus.
		WorkFlowBranch fan = stateManager.fetchWorkFlow(id).getBranches().get(0);
		assertEquals(fan.getSubBranches().get(1).getName(), "right");
		assertEquals(fan.getSubBranches().get(1).getStatus(), WorkFlowStatus.COMPLETED);
	}

	public void fanOutThenParallelBranchCompletesOnce() throws Exception {
		// children finishing together once completed their parent more than once
		for (int i = 0; i < 200; i++) {
			Outcome outcome = new Outcome();
			String id = run("fan-then-parallel", outcome);
			assertEquals(outcome.await(), "completed");
			assertTrue(listener.heard("completed:" + id));
			// completions counts every completed callback, so a doubled parent completion would
			// show as 2.
			assertEquals(outcome.completions.get(), 1);
			assertEquals(LOG.get(id).size(), 5);
			// The after step runs once, last, after all the fanned-out and parallel work.
			assertEquals(LOG.get(id).get(4), "after/acme");
		}
	}

	public void compositeInitParamAndExtraPropertyReachSteps() throws Exception {
		Outcome outcome = new Outcome();
		String id = run("labelled", outcome);
		assertEquals(outcome.await(), "completed");
		assertEquals(LOG.get(id), Arrays.asList("pre-outer", "red", "post-outer"));
	}

	public void skippedStepLetsFlowContinue() throws Exception {
		Outcome outcome = new Outcome();
		String id = run("skipping", outcome);
		assertEquals(outcome.await(), "completed");
		// Only the step after the skipped one logged.
		assertEquals(LOG.get(id), Arrays.asList("after/acme"));
		assertEquals(step(stateManager.fetchWorkFlow(id).getBranches(), "skip").getStatus(), WorkFlowStatus.SKIPPED);
	}

	public void stoppedRunReportsStopped() throws Exception {
		Outcome outcome = new Outcome();
		String id = run("waiting", outcome);
		// Waits for the first log entry, so the stop arrives while the step is running.
		while (LOG.get(id) == null) {
			Thread.sleep(10);
		}
		manager.stopWorkflow(id);
		assertEquals(outcome.await(), "stopped");
		assertEquals(manager.getWorkFlowStatus(id), WorkFlowStatus.STOPPED);
		assertTrue(listener.heard("stopped:" + id));

		// a stop while the first of two steps runs ends the branch as stopped once that step is done
		Outcome halted = new Outcome();
		String haltedId = run("halting", halted);
		while (LOG.get(haltedId) == null) {
			Thread.sleep(10);
		}
		manager.stopWorkflow(haltedId);
		// Opened only after the stop request, so Gate returns true and the branch then sees the
		// stop instead of starting its second step.
		GATE.countDown();
		assertEquals(halted.await(), "stopped");
		assertEquals(LOG.get(haltedId), Arrays.asList("gate"));
		assertEquals(stateManager.fetchWorkFlow(haltedId).getBranches().get(0).getStatus(), WorkFlowStatus.STOPPED);
	}

	public void monitorLeavesFinishedRunsCompleted() throws Exception {
		// storage that is slow to list the running workflows, polled without a pause
		InMemoryStateManager slowStorage = new InMemoryStateManager() {
			@Override
			public List<Map<String, Object>> getRunningWorkflows() {
				List<Map<String, Object>> running = super.getRunningWorkflows();
				try {
					Thread.sleep(3);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return running;
			}
		};
		// A separate manager over the slow storage, with no listener and no monitor sleep time
		// set.
		WorkFlowExecutionManager monitored = new WorkFlowExecutionManager();
		monitored.setWorkFlowInfoFactory(factory);
		monitored.setStateManager(slowStorage);
		monitored.start();
		try {
			for (int i = 0; i < 20; i++) {
				Outcome outcome = new Outcome();
				String id = monitored.executeWorkFlow("two-branches", new WorkFlowInitParam("t"), null, outcome);
				assertEquals(outcome.await(), "completed");
				// Gives the monitor time to look at the finished run; the run's status must stay
				// COMPLETED.
				Thread.sleep(10);
				assertEquals(monitored.getWorkFlowStatus(id), WorkFlowStatus.COMPLETED);
			}
		} finally {
			// Stopped in finally, even when an assertion fails.
			monitored.stop();
		}
	}

	public void contextTakesConcurrentMemoryAttributes() throws Exception {
		// parallel steps share one context
		DefaultWorkFlowContext context = new DefaultWorkFlowContext(new WorkFlowExecution(), stateManager);
		Thread[] writers = new Thread[2];
		for (int t = 0; t < writers.length; t++) {
			String prefix = "w" + t + "-";
			writers[t] = new Thread(() -> {
				for (int i = 0; i < 50000; i++) {
					context.setMemoryAttribute(prefix + i, i);
				}
			});
			writers[t].start();
		}
		for (Thread writer : writers) {
			writer.join();
		}
		// Two writers each add 50000 distinct keys, so any lost write shows as fewer than 100000.
		assertEquals(context.getMemoryAttributes().size(), 100000);
	}

	public void failedRunErrorsThenResumesAndIsDiscarded() throws Exception {
		// Set again in case an earlier run left it cleared.
		FAILING.set(true);
		Outcome outcome = new Outcome();
		String id = run("failing", outcome);
		assertEquals(outcome.await(), "errored");
		assertEquals(outcome.error.getMessage(), "flaky failure");
		assertEquals(manager.getWorkFlowStatus(id), WorkFlowStatus.ERRORED);
		WorkFlowExecution execution = stateManager.fetchWorkFlow(id);
		// The first branch completed, and the run stopped at the flaky step, which is stored as
		// ERRORED.
		assertEquals(execution.getBranches().get(0).getStatus(), WorkFlowStatus.COMPLETED);
		assertEquals(step(execution.getBranches(), "flaky").getStatus(), WorkFlowStatus.ERRORED);

		assertTrue(listener.heard("errored:" + id));
		// let the errored run leave the pool before resuming it
		Thread.sleep(300);
		// Cleared so the resumed Flaky step succeeds and logs flaky.
		FAILING.set(false);
		Outcome resumed = new Outcome();
		manager.resumeWorkFlow(id, resumed);
		assertEquals(resumed.await(), "completed");
		// the completed first branch did not run again
		assertEquals(LOG.get(id), Arrays.asList("ok/acme", "flaky"));
		assertEquals(manager.getWorkFlowStatus(id), WorkFlowStatus.COMPLETED);

		// Discarding calls Handler with a context that still holds customer acme, and the listener
		// hears of it.
		manager.discardWorkFlow(id);
		assertEquals(DISCARDED, Arrays.asList(id + "/acme"));
		assertTrue(listener.events.contains("discarded:" + id));
		assertEquals(manager.getWorkFlowStatus(id), WorkFlowStatus.DISCARDED);
	}

	public void stepsCompareByJsonForm() {
		WorkFlowStep step = factory.getCommonStepByName("wrap").toWorkFlowStep(factory);
		WorkFlowStep same = factory.getCommonStepByName("wrap").toWorkFlowStep(factory);
		// the children link back to their parent
		assertEquals(step.getSubSteps().get(0).getParentStep(), step);
		// The two steps are equal by content though built separately; changing one sub-step's
		// class name makes them differ.
		assertEquals(same, step);
		same.getSubSteps().get(1).setClassName(Poll.class.getName());
		assertNotEquals(same, step);
		// Init params with the same first value but different second values are not equal.
		assertNotEquals(new WorkFlowInitParam("t", "1"), new WorkFlowInitParam("t", "2"));
	}

	public void resumeRejectsExecutionThatCannotRun() {
		// Built by hand: a parallel branch whose only sub-branch is sequential and has no steps,
		// saved straight into storage.
		WorkFlowExecution execution = new WorkFlowExecution("broken-1", "broken", WorkFlowStatus.ERRORED, null, null, null, "broken");
		WorkFlowBranch parallel = new WorkFlowBranch();
		parallel.setName("fan");
		parallel.setExecutionType(BranchExecutionType.PARALLEL_BRANCH_EXECUTOR);
		WorkFlowBranch empty = new WorkFlowBranch();
		empty.setName("empty");
		empty.setExecutionType(BranchExecutionType.SEQUENTIAL_BRANCH_EXECUTOR);
		parallel.setSubBranches(Arrays.asList(empty));
		execution.addBranch(parallel);
		stateManager.saveWorkFlow(null, execution);

		// resumeWorkFlow rejects the execution with a message naming the empty branch.
		IllegalStateException ex = expectThrows(IllegalStateException.class, () -> manager.resumeWorkFlow("broken-1"));
		assertEquals(ex.getMessage(), "No step is configured on sequential branch: empty");
		// The check fails before any status change, so the run stays ERRORED.
		assertEquals(manager.getWorkFlowStatus("broken-1"), WorkFlowStatus.ERRORED);
	}
}
