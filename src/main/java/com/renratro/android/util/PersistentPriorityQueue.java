package com.renratro.android.util;

import android.content.Context;

import com.gaborcselle.persistent.PersistentQueue;
import com.gaborcselle.persistent.PersistentQueueDeleteMarker;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.PriorityQueue;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * A PersistentQueue whose in-memory queue is a PriorityQueue, so the order that
 * elements are pulled from the queue is determined by the elements themselves
 * rather than by the order they were added.
 *
 * Removing a specific element is persisted by appending a delete marker that
 * carries the removed element.
 */
public class PersistentPriorityQueue<E extends Serializable> extends PersistentQueue<E>
{
    /**
     * Any number of callers share one queue per filename through retrievePriorityQueue.
     */
    private static final Logger s_logger = LoggerFactory.getLogger(PersistentPriorityQueue.class);
 
    /**
     * NOTE: The PriorityQueue class doesn't expose its default size value so it cannot be used for the initial size
     * of the persistent queue, therefore we use '11' because that is what the javadoc says it is.
     */
    private static final int DEFAULT_QUEUE_INITIAL_CAPACITY = 11;

    /**
     * Keyed on filename only, so the context, interval and element type of the first call win for
     * that file.
     */
    private static final Hashtable<String, PersistentPriorityQueue<? extends Serializable>> s_priorityQueueTable = new Hashtable<String, PersistentPriorityQueue<? extends Serializable>>();

    protected PersistentPriorityQueue(Context context, String filename) throws IOException
    {
        // 50 is the defragment interval passed to PersistentQueue.
        this(context, filename, 50);
    }

    protected PersistentPriorityQueue(Context context, String filename, int defragmentInterval) throws IOException
    {
        super(context, filename, defragmentInterval);
    }

    /**
     * Synchronized on the class, so two threads cannot build two queues for the same file.
     */
    public static synchronized <T extends Serializable> PersistentPriorityQueue<T> retrievePriorityQueue(Context context, String filename) throws IOException
    {
        return retrievePriorityQueue(context, filename, 50);
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T extends Serializable> PersistentPriorityQueue<T> retrievePriorityQueue(Context context, String filename, int defragmentInterval) throws IOException
    {
        s_logger.debug("in retrieveQueue");
        PersistentPriorityQueue<T> retVal = (PersistentPriorityQueue<T>) s_priorityQueueTable.get(filename);

        if (retVal == null)
        {
            s_logger.debug("in retrieveQueue, get returned null so constructing new one");
            retVal = new PersistentPriorityQueue<T>(context, filename, defragmentInterval);
            s_priorityQueueTable.put(filename, retVal);
        }

        return retVal;
    }

    @Override
    protected void initializeMemoryQueue()
    {
        // There is no comparator, so elements need natural ordering; otherwise PriorityQueue
        // throws ClassCastException.
        list = new PriorityQueue<E>(DEFAULT_QUEUE_INITIAL_CAPACITY);
    }

    public synchronized boolean remove(E element) throws IOException
    {
        // Removes one element equal to element, if any. A marker is written only on success, so
        // replaying the file never removes an element that was not removed here.
        boolean success = list.remove(element);

        if (success)
        {
            appendEntryToFile(filename, (PersistentQueueDeleteMarker) new PersistentQueueDeleteElementMarker<E>(element));
        }

        return success;
    }

    @Override
    protected void appendDeleteMarkerToFile(String filename, E objectToRemove, PersistentQueueDeleteMarker marker) throws IOException
    {
        // Replaces the base marker with one carrying the element, so replay removes by value
        // rather than by position.
        appendEntryToFile(filename, (PersistentQueueDeleteMarker) new PersistentQueueDeleteElementMarker<E>(objectToRemove));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void removeFromListDueToDeleteMarker(PersistentQueueDeleteMarker marker)
    {
        // Every marker in the file must be a PersistentQueueDeleteElementMarker, or this cast
        // throws.
        E objectToDelete = ((PersistentQueueDeleteElementMarker<E>) marker).getObjectToDelete();
        list.remove(objectToDelete);
    }
}
