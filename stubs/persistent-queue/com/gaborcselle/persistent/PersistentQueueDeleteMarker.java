/*
 * Stand-in for the persistent-queue library, which no registry serves: written for this project
 * from the calls its code makes. See PersistentQueue.
 */
package com.gaborcselle.persistent;

import java.io.Serializable;

/**
 * Written to a queue's file when its head is removed; replaying the file applies it.
 */
public class PersistentQueueDeleteMarker implements Serializable {

	private static final long serialVersionUID = 1L;

	public PersistentQueueDeleteMarker() {
	}
}
