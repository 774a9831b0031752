/*
 * Stand-in for the task engine's scheduler: runs tasks by name, repeatedly, on one background
 * thread. As a servlet context listener it schedules the tasks of task-schedule.properties, each
 * line "name = class, initial delay in seconds, period in seconds", when the webapp starts.
 */
package com.adventnet.taskengine;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class Scheduler implements ServletContextListener {
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "task-engine");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, ScheduledFuture<?>> SCHEDULES = new ConcurrentHashMap<>();

    public static synchronized void schedule(String name, Task task, long initialDelaySeconds, long periodSeconds) {
        if (isScheduled(name)) {
            return;
        }
        SCHEDULES.put(name, EXECUTOR.scheduleWithFixedDelay(() -> {
            try {
                task.executeTask(new TaskContext());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Task " + name + " failed", e);
            }
        }, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS));
    }

    public static synchronized void cancel(String name) {
        ScheduledFuture<?> future = SCHEDULES.remove(name);
        if (future != null) {
            future.cancel(false);
        }
    }

    public static boolean isScheduled(String name) {
        return SCHEDULES.containsKey(name);
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        Properties schedules = new Properties();
        try (InputStream in = Scheduler.class.getResourceAsStream("/task-schedule.properties")) {
            schedules.load(in);
            for (String name : schedules.stringPropertyNames()) {
                String[] parts = schedules.getProperty(name).split("\\s*,\\s*");
                Task task = (Task) Class.forName(parts[0]).getDeclaredConstructor().newInstance();
                schedule(name, task, Long.parseLong(parts[1]), Long.parseLong(parts[2]));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the task schedules", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        SCHEDULES.keySet().forEach(Scheduler::cancel);
    }
}
