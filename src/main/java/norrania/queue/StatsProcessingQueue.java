/*
 * Holds pending StatsJob entries in a copy-on-write list and exposes them through the Queue
 * interface, along with positional operations for reordering. Jobs leave from the tail: remove,
 * poll, peek and element all use the last index, while safeAddAll inserts at the head. Only add,
 * and offer through it, call QueueManagerService.processQueue, and only after a new job has been
 * stored; the bulk and move operations change the list without triggering it. The paused flag is
 * set around the safe* bulk edits and is exposed through isPaused.
 */
package norrania.queue;

import norrania.model.Statistic;
import norrania.model.StatsJob;
import norrania.model.ZonalStatisticType;
import norrania.model.dataset.PeriodicDataset;
import norrania.model.file.File;
import norrania.model.file.PeriodicFile;
import norrania.model.file.VectorFile;
import norrania.service.QueueManagerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Queue (but with much more!) to control and process
 * our Statistics
 *
 * It offers extra list-like operations (so it doesn't respect
 * "Queue" or "FIFO" semantics) and can be paused
 */
@Component
public class StatsProcessingQueue implements Queue<StatsJob> {

    /**
     * Each mutation copies the backing array and iterators work on a snapshot, so the for-each
     * loops below never fail on a concurrent change.
     */
    List<StatsJob> jobs = new CopyOnWriteArrayList<>();

    @Autowired
    QueueManagerService queueManagerService;

    /**
     * suspend sets it to true and resume sets it to false; within this class only isPaused reads
     * it.
     */
    boolean paused = false;

    @Override
    public int size() {
        return jobs.size();
    }

    @Override
    public boolean isEmpty() {
        return jobs.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return jobs.contains(o);
    }

    @Override
    public Iterator<StatsJob> iterator() {
        return jobs.iterator();
    }

    @Override
    public Object[] toArray() {
        return jobs.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return jobs.toArray(array);
    }

    @Override
    public boolean add(StatsJob statsJob) {
        // Duplicates, judged by StatsJob.equals, are rejected before processing is triggered, so
        // re-adding a queued job returns false and starts nothing.
        if (jobs.contains(statsJob)) {
            return false;
        }
        boolean added = jobs.add(statsJob);
        // This call comes after the list insert, so the job is already queued when processing
        // starts.
        queueManagerService.processQueue();
        return added;
    }

    @Override
    public boolean remove(Object o) {
        return jobs.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return jobs.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends StatsJob> c) {
        // Unlike add, neither addAll variant checks for duplicates or calls processQueue.
        return jobs.addAll(c);
    }
    public boolean addAll(int position, Collection<? extends StatsJob> c) {
        return jobs.addAll(position, c);
    }

    /**
     * The parameter shadows the field, so the incoming list goes in at index 0, the end farthest
     * from where remove and poll take jobs.
     */
    public void safeAddAll(List< StatsJob> jobs) {
        suspend();
        addAll(0, jobs);
        resume();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return jobs.removeAll(c);
    }

    public void safeRemoveAll(List< StatsJob> jobsToRemove) {
        suspend();
        removeAll(jobsToRemove);
        resume();
    }

    /**
     * to is a target index in the list before removal, and before counts the moved jobs that sit
     * ahead of it, shifting the index by the gap they leave. Example: in [A,B,C,D,E], moving [B]
     * to 4 finds B at 1, so before is 1; removal leaves [A,C,D,E] and B goes in at 3, giving
     * [A,C,D,B,E]. If to - before exceeds the shrunk size, addAll throws
     * IndexOutOfBoundsException.
     */
    public void safeMoveAll(List<StatsJob> jobsToMove, Integer to) {
        suspend();
        int before = 0;
        for (StatsJob job : jobsToMove) {
            int from = jobs.indexOf(job);
            if (from >= 0 && from < to) { before++; }
        }
        removeAll(jobsToMove);
        addAll(to - before, jobsToMove);
        resume();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return jobs.retainAll(c);
    }

    @Override
    public void clear() {
        jobs.clear();
    }

    @Override
    public boolean offer(StatsJob statsJob) {
        return this.add(statsJob);
    }

    @Override
    public StatsJob remove() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        // The last element is removed, not the first, so the most recently appended job leaves
        // first.
        return jobs.remove(jobs.size() - 1);
    }

    /**
     * Throws only when the queue is already empty; otherwise it returns up to numberToRemove jobs,
     * last-queued first, and stops early when the list runs out. Example: [A,B,C] with 5 gives
     * [C,B,A].
     */
    public List<StatsJob> removeSome(int numberToRemove) {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        List<StatsJob>retVal = new ArrayList<>();
        for (int i = 0; i < numberToRemove && !isEmpty() ; i++) {
            retVal.add(remove());
        }

        return retVal;
    }

    @Override
    public StatsJob poll() {
        if (isEmpty()) {
            return null;
        }
        return jobs.remove(jobs.size() - 1);
    }

    @Override
    public StatsJob element() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return jobs.get(jobs.size() - 1);
    }

    @Override
    public StatsJob peek() {
        if (isEmpty()) {
            return null;
        }
        return jobs.get(jobs.size() - 1);
    }

    /**
     * Returns false when the job is absent. After removal, any position past the last index
     * appends: [A,B,C] with A moved to 5 becomes [B,C,A]. A negative position makes add throw
     * IndexOutOfBoundsException.
     */
    public boolean move(StatsJob jobToMove, int newPosition) {
        if (!jobs.contains(jobToMove)) { return false; }
        jobs.remove(jobToMove);
        if (newPosition > jobs.size() - 1) {
            jobs.add(jobToMove);
        } else {
            jobs.add(newPosition, jobToMove);
        }
        return true;
    }

    /**
     * Re-inserts the whole block as one contiguous run in the order given; an empty list returns
     * false, and positions past the end append.
     */
    private boolean move(List<StatsJob> jobsToMove, int newPosition) {
        if (jobsToMove.size() == 0) { return false; }
        jobs.removeAll(jobsToMove);
        if (newPosition > jobs.size() - 1) {
            jobs.addAll(jobsToMove);
        } else {
            jobs.addAll(newPosition, jobsToMove);
        }
        return true;
    }

    /**
     * Each removeJobs overload returns the number of matches it collected, then removes all of
     * them in one pass.
     */
    public int removeJobs(PeriodicDataset periodicDataset) {
        List<StatsJob> jobsToRemove = getDatasetJobs(periodicDataset);
        this.removeAll(jobsToRemove);
        return jobsToRemove.size();
    }

    public int removeJobs(VectorFile vectorFile) {
        List<StatsJob> jobsToRemove = getDatasetJobs(vectorFile);
        this.removeAll(jobsToRemove);
        return jobsToRemove.size();
    }

    public int removeJobs(PeriodicFile periodicFile) {
        List<StatsJob> jobsToRemove = getPeriodicFileJobs(periodicFile);
        this.removeAll(jobsToRemove);
        return jobsToRemove.size();
    }

    /**
     * Gathers the jobs for every file of the statistic before a single removeAll.
     */
    public int removeJobs(Statistic statistic) {
        List<StatsJob>statsJobsToRemove = new ArrayList<>();
        for (PeriodicFile periodicFile : statistic.getFiles()) {
            statsJobsToRemove.addAll(getPeriodicFileJobs(periodicFile));
        }
        this.removeAll(statsJobsToRemove);
        return statsJobsToRemove.size();
    }

    public List<StatsJob> getDatasetJobs(PeriodicDataset periodicDataset) {
        List<StatsJob> datasetJobs = new ArrayList<>();

        for (StatsJob statsJob : jobs) {
            // Follows coverage file, statistic, periodicity and association to their periodic
            // dataset; a null anywhere along that chain throws NullPointerException.
            if (statsJob.getCoverageFile().getStatistic().getPeriodicity().getRegionalVectorDatasetAssociation().getPeriodicDataset().equals(periodicDataset)) {
                datasetJobs.add(statsJob);
            }
        }
        return datasetJobs;
    }

    public List<StatsJob> getPeriodicFileJobs(PeriodicFile periodicFile) {
        List<StatsJob> jobsToReturn = new ArrayList<>();
        for (StatsJob statsJob : jobs) {
            if (statsJob.getCoverageFile().equals(periodicFile)) { jobsToReturn.add(statsJob); }
        }
        return jobsToReturn;
    }

    public List<StatsJob> getDatasetJobs(VectorFile vectorFile) {
        List<StatsJob> datasetJobs = new ArrayList<>();

        for (StatsJob statsJob : jobs) {
            if (statsJob.getVectorFile().equals(vectorFile)) {
                datasetJobs.add(statsJob);
            }
        }
        return datasetJobs;
    }

    /**
     * Uses the same match as getPeriodicFileJobs but accepts any File and returns no count.
     */
    public void removePeriodicCoverage(File periodicCoverageFile) {
        List<StatsJob> jobsToRemove = new ArrayList<>();
        for (StatsJob job : jobs) {
            if (job.getCoverageFile().equals(periodicCoverageFile)) {
                jobsToRemove.add(job);
            }
        }
        this.jobs.removeAll(jobsToRemove);
    }

    public List<StatsJob> getDatasetJobs() {
        // Returns the live backing list, not a copy, so a caller's changes alter the queue
        // directly.
        return jobs;
    }

    public boolean isPaused() {
        return paused;
    }

    public void suspend() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public StatsJob getJob (PeriodicFile periodicFile, VectorFile vectorFile, ZonalStatisticType zonalStatisticType) {
        // Builds a throwaway prototype and compares it using StatsJob.equals, returning the stored
        // instance, or null if none matches.
        StatsJob proto = new StatsJob(periodicFile, vectorFile, zonalStatisticType);
        for (StatsJob statsJob : jobs) {
            if (statsJob.equals(proto)) {
                return statsJob;
            }
        }
        return null;
    }


}
