/*
 * Runs ScheduledTask objects on a Handler's thread in deadline order, and a queued task is
 * replaced by a later one with the same key. post moves a task onto the handler thread, which
 * appends it to pending and arms a single runner. The runner merges pending into the
 * deadline-sorted scheduled list, runs each head task that reports expired, then re-arms itself
 * for the next deadline. All list access happens under lock, and flush and cancel work on the
 * lists directly from the calling thread.
 */
package com.elderix.sdk.controller;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.elderix.sdk.contract.ScheduledTask;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public final class TaskScheduler
{
    final Object lock = new Object();

    private Handler              handler   = null;
    /**
     * pending holds posted tasks until the next runner pass; scheduled stays in ascending deadline
     * order, which the due loop relies on to stop at the first task not yet expired.
     */
    LinkedList<ScheduledTask>  pending   = null;
    LinkedList<ScheduledTask>  scheduled = null;
    
    private Runnable             runner    = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (lock)
            {
                LinkedList<ScheduledTask> scheduled = TaskScheduler.this.scheduled;

                final long now = SystemClock.elapsedRealtime();

                LinkedList<ScheduledTask> pending = drainPending();

                // Pending tasks are merged in post order, so when two pending tasks share a key
                // the later one wins; only the first scheduled match is removed.
                ListIterator<ScheduledTask> itPending = pending.listIterator(0);
                while (itPending.hasNext())
                {
                    ScheduledTask task = itPending.next();

                    ListIterator<ScheduledTask> itScheduled = scheduled.listIterator(0);

                    // a task with the same name replaces the scheduled one
                    while (itScheduled.hasNext())
                    {
                        ScheduledTask t = itScheduled.next();

                        if (t.getKey().equals(task.getKey()))
                        {
                            itScheduled.remove();
                            break;
                        }
                    }

                    itScheduled = scheduled.listIterator(0);
                    boolean inserted = false;
                    
                    while (itScheduled.hasNext())
                    {
                        ScheduledTask t = itScheduled.next();
                        
                        // The test is strictly greater, so a new task goes after existing ones
                        // with an equal deadline; e.g. for deadlines [100, 200, 200, 300] and a
                        // new 200, the loop breaks on 300, previousIndex() is 3, and add(3, task)
                        // puts it just before 300.
                        if (t.getDeadline() > task.getDeadline())
                        {
                            inserted = true;
                            break;
                        }
                    }
                    
                    if (inserted)
                    {
                        int index = itScheduled.previousIndex();
                        if (index == -1)
                        {
                            scheduled.addFirst(task);
                        }
                        else
                        {
                            scheduled.add(index, task);
                        }
                    }
                    else
                    {
                        // No later deadline was found, which includes an empty list, so the task
                        // goes to the end.
                        scheduled.addLast(task);
                    }
                }
                
                // Due tasks are removed before they run. They run while the lock is held, and
                // their exceptions are logged.
                LinkedList<ScheduledTask> due = new LinkedList<>();
                // isExpired is checked against now, captured at the start of the pass, so a task
                // that expires only during this pass waits for the re-armed one.
                while (scheduled.size() > 0)
                {
                    ScheduledTask  task = scheduled.getFirst();
                    if (task.isExpired(now) == false)
                    {
                        break;
                    }
                    due.add(scheduled.removeFirst());
                }
                
                for (ScheduledTask task : due)
                {
                    try
                    {
                        task.run();
                    }
                    catch (Exception ex)
                    {
                        Log.w("TaskScheduler", "Scheduled task " + task.getKey() + " failed", ex);
                    }
                }
                
                
                // With nothing left, no runner is armed until a later post or cancel.
                if (scheduled.size() == 0)
                {
                    return;
                }
                
                // The delay is the head deadline minus the current time, clamped to 0; e.g. a
                // deadline of 5,000 checked at 5,300 gives -300, so the runner is posted at once.
                long nextTime = TaskScheduler.this.scheduled.get(0).getDeadline();
                long delay = nextTime - SystemClock.elapsedRealtime();
                delay = delay < 0 ? 0 : delay;

                TaskScheduler.this.scheduleDelayed(delay);
            }
        }
    };
    
    public TaskScheduler(Handler handler)
    {
        this.pending = new LinkedList<ScheduledTask>();
        this.scheduled = new LinkedList<ScheduledTask>();
        this.handler = handler;
    }
    
    /**
     * Null tasks are ignored. The list changes only inside the handler callback, so flush and
     * cancel see the task only after the handler has run it.
     */
    public void post(final ScheduledTask task)
    {
        if (task == null)
        {
            return;
        }
        
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized(TaskScheduler.this.lock)
                {
                    TaskScheduler.this.pending.add(task);
                    TaskScheduler.this.scheduleDelayed(0);
                }
            }
        });
    }
    
    /**
     * Runs every pending task and then every scheduled one on the caller's thread, whatever their
     * deadlines, and empties both lists.
     */
    public void flush()
    {
        synchronized (this.lock)
        {
            runAndClear(this.pending);
            runAndClear(this.scheduled);
        }
    }
    
    /**
     * Removes only the first task with the key and re-arms the runner so the next delay comes from
     * the new head; an unknown key changes nothing.
     */
    public void cancel(String name)
    {
        synchronized (this.lock)
        {
            Iterator<ScheduledTask> iterator = this.scheduled.iterator();
            while (iterator.hasNext())
            {
                if (iterator.next().getKey().equals(name))
                {
                    iterator.remove();
                    this.scheduleDelayed(0);
                    return;
                }
            }
        }
    }
    
    /**
     * Tasks run in list order with no try block, so an exception stops the loop and the list is
     * not cleared.
     */
    private static void runAndClear(LinkedList<ScheduledTask> tasks)
    {
        if (tasks == null)
        {
            return;
        }

        for(ScheduledTask task: tasks)
        {
            task.run();
        }
        tasks.clear();
    }

    /**
     * Removing any queued runner first keeps at most one runner posted, so repeated calls move the
     * next pass instead of stacking passes; with no handler it does nothing.
     */
    final void scheduleDelayed(long delay)
    {
        if (this.handler == null)
            return;

        this.handler.removeCallbacks(this.runner);
        this.handler.postDelayed(this.runner, delay);
    }

    /**
     * Swaps in a fresh list, so the runner walks the batch it took while the field takes new
     * tasks.
     */
    final LinkedList<ScheduledTask> drainPending()
    {
        synchronized(this.lock)
        {
            LinkedList<ScheduledTask>  p = this.pending;
            this.pending = new LinkedList<ScheduledTask>();
            return p;
        }
    }
}
