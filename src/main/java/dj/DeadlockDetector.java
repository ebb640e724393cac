/*
 * A background thread that the constructor starts. It wakes once a minute and asks the JVM's
 * thread management bean for deadlocked threads. On the first detection it logs each deadlocked
 * thread's stack and the lock it waits for, then dumps every live thread's stack with its held
 * monitors and synchronizers. It then ends the process with status 666, so at most one report is
 * ever written.
 */
package dj;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class DeadlockDetector extends Thread {
	
	private void log(String message) {
		DJJFrame.log(message);
	}
	
	/**
	 * A single bean shared by all instances, obtained once from ManagementFactory.
	 */
	private static ThreadMXBean bean = ManagementFactory.getThreadMXBean();
	
	/**
	 * Starts the thread as soon as it is constructed, so creating an instance is enough to turn on
	 * monitoring.
	 */
	public DeadlockDetector() {
		setName("Deadlock detector");
		start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				// An interrupt only shortens the wait; the loop goes on checking.
				Thread.sleep(1000 * 60);
			} catch (InterruptedException ignore) {}
			// findDeadlockedThreads returns null when no threads are deadlocked on monitors or
			// ownable synchronizers.
			long[] threadIds = bean.findDeadlockedThreads();
			if (threadIds == null) continue;
			log("Deadlock detected!");

			// Integer.MAX_VALUE asks for each thread's full stack rather than a shortened one.
			ThreadInfo[] infos = bean.getThreadInfo(threadIds, Integer.MAX_VALUE);
			dumpDeadlockedThreads(infos);
			dumpAllThreads();
			// The process ends here, so the loop never runs after a deadlock is found.
			System.exit(666);
		}
	}

	private void dumpDeadlockedThreads(ThreadInfo[] infos) {
		for (ThreadInfo info : infos) {
			log("\n" + info.getThreadName() + " " + info.getThreadId());
			// getLockOwnerName can be null when the lock's owner is not known.
			log("    waiting to lock:  " + info.getLockName() + " which is " + "owned by " + info.getLockOwnerName() + "\n");
			StackTraceElement[] stack = info.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				log(stack[i].toString());
			}
		}
	}
	
	private void dumpAllThreads() {
		log("\nDumping all thread stacks");
		// Dump all threads
		Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
		Set<Thread> keys = traces.keySet();
		Iterator<Thread> it = keys.iterator();
		while (it.hasNext()) {
			Thread t = it.next();
			// Asks for the thread's locked monitors and synchronizers; the entry is null if the
			// thread has ended since the snapshot was taken.
			ThreadInfo ti = bean.getThreadInfo(new long[] {t.getId()}, true, true)[0];
			log("\n" + t.getName() + ":");
			if (ti == null) {
				log("No Thread info");
				continue;
			}
			LockInfo l = ti.getLockInfo();
			if (l != null) {
				log("    waiting on " + l.toString());
			}
			MonitorInfo mi[] = ti.getLockedMonitors();
			for (int i = 0; i < mi.length; i++) {
				log(" -locked:  " + mi[i].toString());				
			}
			
			LockInfo li[] = ti.getLockedSynchronizers();
			for (int i = 0; i < li.length; i++) {
				log(" -LockedSync:  " + li[i].toString());				
			}
			// The stack comes from the earlier getAllStackTraces snapshot, so it may not match the
			// lock information read just above.
			StackTraceElement[] stack = traces.get(t);
			for (int i = 0; i < stack.length; i++) {
				log("  " + stack[i].toString());
			}
		}
	}
	

}
