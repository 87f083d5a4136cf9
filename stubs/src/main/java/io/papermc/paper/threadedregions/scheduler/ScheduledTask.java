// Stand-in for the Paper (Folia) scheduler API, written from the calls of the SculWave plug-in.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
