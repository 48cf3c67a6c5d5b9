package com.firebase.client.core;

import com.firebase.client.Logger;
import com.firebase.client.utilities.AndroidLogger;
import com.firebase.client.utilities.DefaultLogger;
import com.firebase.client.utilities.LogWrapper;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Owns the run loop, the one thread that all of a Repo's work and every event runs on, and the
 * logger. Set the log level and the debug components before the first reference is made.
 */
public class Context {

    private static Context defaultContext;

    public static synchronized Context getDefaultContext() {
        if (defaultContext == null) {
            defaultContext = new Context();
        }
        return defaultContext;
    }

    private final ScheduledExecutorService runLoop;
    private Logger.Level logLevel = Logger.Level.INFO;
    private List<String> debugLogComponents;
    private Logger logger;

    public Context() {
        this.runLoop = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "RunLoop");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public synchronized void setLogLevel(Logger.Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @param debugLogComponents the components whose debug lines are logged; null logs all
     */
    public synchronized void setDebugLogComponents(List<String> debugLogComponents) {
        this.debugLogComponents = debugLogComponents;
    }

    public synchronized LogWrapper getLogger(String component) {
        if (logger == null) {
            try {
                logger = new AndroidLogger(logLevel, debugLogComponents);
            } catch (ClassNotFoundException e) {
                logger = new DefaultLogger(logLevel, debugLogComponents);
            } catch (NoSuchMethodException e) {
                logger = new DefaultLogger(logLevel, debugLogComponents);
            }
        }
        return new LogWrapper(logger, component);
    }

    public void runOnRunLoop(Runnable runnable) {
        runLoop.execute(runnable);
    }

    public void runOnRunLoop(Runnable runnable, long delayMs) {
        runLoop.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }
}
