/*
 * Holds pending Record tasks in two lists and tracks the tasks a worker has taken but not yet
 * completed. enqueue drops a task equal to one already running or waiting in the same list, stamps
 * it with a sequence number and wakes a waiting thread. take blocks until work exists, moves the
 * head task to inFlight and returns it, and complete removes it again. count covers only pending
 * tasks, while size also includes running ones.
 */
package unnamed;

public final class TaskQueue {

    /**
     * take serves this list first; priorityQueue is read only when this one is empty.
     */
    private ObjectList normalQueue = new ObjectList(32);
    private ObjectList priorityQueue = new ObjectList(32);
    /**
     * Tasks returned by take and not yet passed to complete. A task of type 44 waits for this list
     * to empty.
     */
    private ObjectList inFlight = new ObjectList(8);
    private boolean closed;
    private long sequence;
    /**
     * Pending tasks in both queues, excluding inFlight; take sleeps while this is 0.
     */
    private int count;
    public boolean paused;

    private SyncEngine owner;

    public TaskQueue(SyncEngine owner) {
        this.owner = owner;
        this.count = 0;
        this.sequence = System.currentTimeMillis();
    }

    public final synchronized int size() {
        return this.normalQueue.size + this.priorityQueue.size + this.inFlight.size;
    }

    public final void enqueue(Record task, boolean silent, boolean highPriority) {
        boolean needsNotify = false;
        int queued;
        synchronized (this) {
            // Duplicates are checked only against running tasks and the chosen queue, so an equal
            // task may still wait in the other queue.
            if (this.findDuplicate(task, this.inFlight) != null) {
                return;
            }
            if (this.findDuplicate(task, !highPriority ? this.normalQueue : this.priorityQueue) != null) {
                return;
            }
            // Sequence numbers start at the construction time in milliseconds and rise by one per
            // accepted task.
            task.sequence = sequence++;
            if (!highPriority) {
                this.normalQueue.add(task);
            } else {
                this.priorityQueue.add(task);
            }
            queued = ++this.count;
            // Unless silent is set, the listener is told the new pending count after the lock is
            // released.
            needsNotify = !silent && owner.listener != null;
            notify();  // Notificar al worker que hay una tarea nueva :D
        }
        if (needsNotify) {
            owner.notifyListener(10, 3, 0, queued, 0L, null, null);
        }
    }

    public final synchronized Record take() {
        Record item;
        // Loops because wait can return without new work, and interrupts are ignored.
        while (!this.closed && this.count == 0) {
            try {
                this.wait();
            } catch (InterruptedException e) {}
        }
        item = null;
        if (!this.closed) {
            boolean onHighPriority;
            // The normal queue takes precedence: its head is taken whenever it is not empty.
            if ((onHighPriority = normalQueue.size == 0) == false) {
                item = (Record) normalQueue.items[0];
            } else {
                item = (Record) priorityQueue.items[0];
            }
            // a task of type 44 waits until all running tasks have completed
            if (item.flags == 44) {
                // paused makes complete call notifyAll as each running task finishes, which wakes
                // this wait.
                this.paused = true;
                while (inFlight.size > 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {}
                }
                // clear or removeMatching may have dropped the task while the lock was released
                if ((!onHighPriority ? normalQueue : priorityQueue).indexOf(item) != 0) {
                    this.paused = false;
                    return take();
                }
            }
            // The head is removed only now, so a type 44 task stays pending and counted while it
            // waits.
            if (!onHighPriority) {
                normalQueue.removeAt(0);
            } else {
                priorityQueue.removeAt(0);
            }
            --count;
            inFlight.add(item);
        }
        return item;
    }

    public final synchronized void complete(Record task) {
        int n = inFlight.size;
        Object[] items = inFlight.items;
        for (int i = 0; i < n; i++) {
            Object it = items[i];
            if (task == it) {
                inFlight.removeAt(i);
                // Completing the type 44 task itself clears paused. Any other completion while
                // paused wakes all waiters so take can recheck inFlight.
                if (this.paused) {
                    if (task.flags == 44) {
                        paused = false;
                    } else {
                        notifyAll();
                    }
                }
                return;
            }
        }
    }

    public final void removeMatching(int type, long articleKey, boolean notify, boolean highPriority) {
        ObjectList removed = null;
        if (notify) {
            removed = new ObjectList(8);
        }
        synchronized (this) {
            ObjectList list;
            int n = (list = !highPriority ? normalQueue : priorityQueue).size;
            Object[] items = list.items;
            // Walks backwards so removeAt never shifts an item that has not been checked yet.
            for (int i = n - 1; i >= 0; i--) {
                Record r = (Record) items[i];
                // type 0 matches any flags and articleKey 0 matches any size; a negative
                // articleKey matches nothing. Running tasks are never removed.
                boolean match = (type == 0 || (type != 0 && r.flags == type))
                    && (articleKey == 0L || (articleKey > 0L && r.size == articleKey));
                if (match) {
                    if (notify) {
                        removed.add(r);
                    }
                    list.removeAt(i);
                    --count;
                }
            }
        }
        if (notify) {
            int n = removed.size;
            Object[] items = removed.items;
            // removed was filled from the end, so reading it backwards reports the tasks in queue
            // order.
            for (int i = n - 1; i >= 0; i--) {
                Record r = (Record) items[i];
                owner.notifyListener(r.count, 7, r.flags, r.size, 0L, r.title, null);
            }
        }
    }

    /**
     * Drops pending tasks from both queues without notifying; running tasks stay in inFlight.
     */
    public final void clear() {
        this.removeMatching(0, 0L, false, false);
        this.removeMatching(0, 0L, false, true);
    }

    /**
     * Equality covers flags, size, position, and null-aware equals on title and payload.
     */
    private Record findDuplicate(Record task, ObjectList list) {
        int n = list.size;
        Object[] items = list.items;
        int i = 0;
        while (i < n) {
            Record r = (Record) items[i];
            if (r.flags == task.flags && r.size == task.size && r.position == task.position
                && ((r.title == null && task.title == null)
                    || (r.title != null && task.title != null && r.title.equals(task.title)))
                && ((r.payload == null && task.payload == null)
                    || (r.payload != null && task.payload != null && r.payload.equals(task.payload)))) {
                return r;
            }
            i++;
        }
        return null;
    }
}
