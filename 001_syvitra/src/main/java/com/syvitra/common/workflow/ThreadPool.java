/*
 * Adapts a ScheduledExecutorService so that every task, run now or after a delay, is wrapped in
 * RunnableWrapper before it is handed over. The wrapper logs any RuntimeException or Error the
 * task throws and then rethrows it. The Future returned by the executor is discarded here, so that
 * log entry is the only place such a failure shows up.
 */
package com.syvitra.common.workflow;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadPool
{
    private static Logger logger = LogManager.getLogger(ThreadPool.class);
    
    private ScheduledExecutorService scheduledExecutorService;
    
    /**
     * Runnable.run cannot throw checked exceptions, so catching RuntimeException and Error covers
     * everything that can escape the task.
     */
    private static class RunnableWrapper implements Runnable
    {
        private Runnable runnable;
        
        public RunnableWrapper(Runnable runnable)
        {
            this.runnable = runnable;
        }
                
        @Override
        public void run()
        {
            try
            {
                this.runnable.run();
            }
            catch(RuntimeException ex)
            {
                logger.error("An unhandled error occurred during workflow execution", ex);
                throw ex;
            }
            catch(Error err)
            {
                logger.error("An unhandled error occurred during workflow execution", err);
                throw err;
            }
        }
    }
    
    public ThreadPool(ScheduledExecutorService scheduledExecutorService)
    {
        this.scheduledExecutorService = scheduledExecutorService;
    }
    
    public void submit(Runnable runnable)
    {
        this.scheduledExecutorService.submit(new RunnableWrapper(runnable));
    }
    
    public void schedule(Runnable runnable, long delay, TimeUnit units)
    {
        this.scheduledExecutorService.schedule(new RunnableWrapper(runnable), delay, units);
    }
    
    /**
     * Overload that reads the delay as milliseconds.
     */
    public void schedule(Runnable runnable, long delay)
    {
        this.scheduledExecutorService.schedule(new RunnableWrapper(runnable), delay, TimeUnit.MILLISECONDS);
    }
}
