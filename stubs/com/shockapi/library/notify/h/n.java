package com.shockapi.library.notify.h;

/**
 * Stand-in for the maker's background runner: each task runs on its own daemon thread, now or after
 * a delay.
 */
public final class n {
    private n() {
    }

    public static void a(Runnable task) {
        a(task, 0);
    }

    public static void a(final Runnable task, final long delayMillis) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (delayMillis > 0) {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                task.run();
            }
        }, "notify-worker");
        thread.setDaemon(true);
        thread.start();
    }
}
