/*
 * Runs delayed tasks on one lazily created background scheduler thread shared by the process.
 * registerNewTask starts the manager if needed and schedules the task once after the delay.
 * shutDown stops the scheduler and drops the instance, and the next registration or start builds a
 * new one.
 */
package tz.co.shulebase.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskManager {
	
	//variables
	private static TaskManager instance;
	private final ScheduledExecutorService scheduler;
	
	//constructors
	private TaskManager() throws Exception {
	    // Calling start while an instance exists throws here; start swallows the exception and the
	    // running instance is kept.
	    if (!(instance == null)) {
	    	throw new Exception("manager instance is not null");
		}
		// With one thread, tasks run one at a time in order of due time, so a long task delays
		// later ones.
		this.scheduler = Executors.newScheduledThreadPool(1);
	}

	
	//public methods and static methods
	private static void checkInstance() {
		if (instance == null) {
			start();
		}
	}
	
	public static void start() {
		try {
			instance = new TaskManager();
		} catch (Exception e) {
		}
	}
	
	public static void shutDown() {
		try {			
			//if manager is null/dead do nothing
			if (instance != null) {
				instance.scheduler.shutdown();
			}
			
			//stop manager instance
			instance = null;
		} catch (Exception e) {
		}
	}
	
	public static void restart() {
		shutDown();
		start();
	}
	
	private void addTask (Runnable task, long delay, TimeUnit unit) {
		checkInstance();
		
		try {
			instance.scheduler.schedule(task, delay, unit);
		} catch (Exception e) {
		}
		
	}
	
	public static void registerNewTask (Runnable task, long delay, TimeUnit unit) {
		checkInstance();
		
		instance.addTask(task, delay, unit);
	}
	
}
