/*
 * Serializable delete marker that carries the element to delete, so that PersistentPriorityQueue
 * can remove that same element from its in-memory queue when it reads the marker back.
 */
package com.renratro.android.util;

import com.gaborcselle.persistent.PersistentQueueDeleteMarker;

import java.io.Serializable;

public class PersistentQueueDeleteElementMarker<E extends Serializable> extends PersistentQueueDeleteMarker
{
    public static final long serialVersionUID = 1L;

    private E mObjectToDelete;

    public PersistentQueueDeleteElementMarker(E objectToDelete)
    {
        mObjectToDelete = objectToDelete;
    }

    public E getObjectToDelete()
    {
        return mObjectToDelete;
    }
}
