/*
 * Runs periodic maintenance tasks in the background on one shared timer. start creates the timer
 * and thread factory and then registers the tasks, each with its own first run time and fixed
 * period. Every firing starts a fresh named thread that wraps the task in TaskRunner, which times
 * the task and logs its result or its failure. start sets the running flag and stop clears it.
 */
package com.melraro.nms.server.agent.Scheduler;

import com.melraro.nms.common.Duration;
import com.melraro.nms.common.NamedThreadFactory;
import com.melraro.nms.common.StringUtil;
import com.melraro.nms.model.Property;
import com.melraro.nms.server.agent.Agent;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerAgent implements Agent{

    /**
     * Created eagerly, so getInstance always returns this same object.
     */
    private final static SchedulerAgent instance = new SchedulerAgent(); 
    private static final Logger log = LoggerFactory.getLogger(SchedulerAgent.class);

    private Timer timer;
    private boolean running;
    private NamedThreadFactory threadFactory;

    public interface SchedulerTask {
        Date getInitTime();
        String run();
    }

    public static SchedulerAgent getInstance() {
        return instance;
    }

    public void start() {
        // A daemon timer, so its thread does not keep the JVM running.
        this.timer = new Timer(true);
        threadFactory = new NamedThreadFactory(getClass().getSimpleName());
        // This must come after the timer and thread factory are created, because schedule uses
        // both.
        loadTasks();
        setRunning(true);
        log.info( getClass().getName() + " started");
    }

    private void loadTasks() {
        // The first run happens at start time, then the task repeats every 30 minutes.
        schedule(new WrongDeviceFlagStatusFixer(), 30, TimeUnit.MINUTES);

        // Each week keep only the last 15 DEVICEINFORMATION rows of type 0 per device
        schedule(new TableClener("DEVICEINFORMATION", 15, "DEVICE_ID", "TYPE = 0"), 7, TimeUnit.DAYS);
    }

    /**
     * The period is unit.toMillis(each), so 7 DAYS gives 604800000 ms. At a fixed rate, firings
     * that ran late are run in quick succession to catch up.
     */
    private void schedule(final SchedulerTask task, int each, TimeUnit unit) {
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                log.info("Running {}", task.getClass().getName());
                // A new thread per firing keeps the timer thread free, so a run that lasts longer
                // than the period can overlap with the next one.
                threadFactory.newThread(new TaskRunner(task)).start();
            }
        }, task.getInitTime(), unit.toMillis(each));
    }

    private static class TaskRunner implements Runnable {

        private SchedulerTask task;

        public TaskRunner(SchedulerTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            long initTime = System.currentTimeMillis();
            String result = "";
            try {
              // If the task throws, result stays empty and the finally block still logs the
              // elapsed time.
              result = StringUtil.null2Empty(task.run());  
            } catch (Exception w) {
                log.warn("Task " + task.getClass().getName() + " was not executed correctly", w);
            } finally {
                String duration = new Duration(System.currentTimeMillis() - initTime).toString();
                log.info("Task {} result : {}. lasted {}", new Object[] {task.getClass().getSimpleName(), result, duration});
            }
        }
    }

    public void stop() {
        // This stops future firings only; threads already started keep running.
        timer.cancel();
        setRunning(false);
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public void setProperties(Map<String, Property> properties) {
    }
}
