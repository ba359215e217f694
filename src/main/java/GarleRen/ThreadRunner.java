package GarleRen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shares the indices from start to end - 1 between threads: each thread takes the next index from
 * ai until it reaches end. The caller fills threads, then calls startAndJoin().
 */
public class ThreadRunner {
    public final Thread[] threads;
    public final AtomicInteger ai;
    public final int end;

    /**
     * nbCPUs of 0 means one thread per available processor; there are never more threads than
     * indices.
     */
    public ThreadRunner(int start, int end, int nbCPUs) {
        this.end = end;
        this.ai = new AtomicInteger(start);
        int nb = (nbCPUs > 0) ? nbCPUs : Runtime.getRuntime().availableProcessors();
        nb = Math.max(1, Math.min(nb, end - start));
        this.threads = new Thread[nb];
    }

    public void startAndJoin() {
        for (Thread thread : threads) {
            thread.start();
        }
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
