/*
 * Stand-in for the persistent-queue library, which no registry serves: a small file-backed FIFO
 * queue written for this project from the calls its code makes (SmsUtils, BaseSmsAckService,
 * BaseSmsProcessorService and the hooks that util.PersistentPriorityQueue overrides).
 */
package com.gaborcselle.persistent;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A queue kept in memory and in a file in the app's files directory. The file is a log: each add
 * appends the element, each remove appends a delete marker, and opening the queue replays the
 * log. Every defragmentInterval removals the file is rewritten with only the elements left. Each
 * entry is its serialized length as an int followed by the serialized bytes; a torn last entry is
 * dropped on replay.
 */
public class PersistentQueue<E extends Serializable> {

	private static final Hashtable<String, PersistentQueue<? extends Serializable>> s_queueTable = new Hashtable<String, PersistentQueue<? extends Serializable>>();

	protected String filename;
	protected Queue<E> list;

	private final File f_directory;
	private final int f_defragmentInterval;
	private int f_removalsSinceDefragment;

	/**
	 * One queue per file, so every caller shares it.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Serializable> PersistentQueue<T> retrieveQueue(Context context, String filename) throws IOException {
		String path = new File(context.getFilesDir(), filename).getAbsolutePath();
		PersistentQueue<T> queue = (PersistentQueue<T>) s_queueTable.get(path);
		if (queue == null) {
			queue = new PersistentQueue<T>(context, filename, 50);
			s_queueTable.put(path, queue);
		}
		return queue;
	}

	protected PersistentQueue(Context context, String filename, int defragmentInterval) throws IOException {
		this.filename = filename;
		f_directory = context.getFilesDir();
		f_defragmentInterval = defragmentInterval;
		initializeMemoryQueue();
		replayFile();
	}

	protected void initializeMemoryQueue() {
		list = new LinkedList<E>();
	}

	public synchronized void add(E element) throws IOException {
		list.add(element);
		appendEntryToFile(filename, element);
	}

	public synchronized boolean isEmpty() {
		return list.isEmpty();
	}

	public synchronized E peek() {
		return list.peek();
	}

	/**
	 * Removes the head; an empty queue throws NoSuchElementException.
	 */
	public synchronized E remove() throws IOException {
		E removed = list.remove();
		appendDeleteMarkerToFile(filename, removed, new PersistentQueueDeleteMarker());
		if (++f_removalsSinceDefragment >= f_defragmentInterval) {
			defragmentFile();
		}
		return removed;
	}

	protected void appendEntryToFile(String filename, Serializable entry) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(f_directory, filename), true));
		try {
			writeEntry(out, entry);
		} finally {
			out.close();
		}
	}

	protected void appendDeleteMarkerToFile(String filename, E removed, PersistentQueueDeleteMarker marker) throws IOException {
		appendEntryToFile(filename, marker);
	}

	/**
	 * Replays a marker read from the file: the base queue drops its head.
	 */
	protected void removeFromListDueToDeleteMarker(PersistentQueueDeleteMarker marker) {
		list.poll();
	}

	private static void writeEntry(DataOutputStream out, Serializable entry) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(entry);
		oos.close();
		out.writeInt(bytes.size());
		bytes.writeTo(out);
	}

	@SuppressWarnings("unchecked")
	private void replayFile() throws IOException {
		File file = new File(f_directory, filename);
		if (!file.exists()) {
			return;
		}
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			while (true) {
				byte[] entry;
				try {
					entry = new byte[in.readInt()];
					in.readFully(entry);
				} catch (EOFException e) {
					break;
				}
				Object object = new ObjectInputStream(new ByteArrayInputStream(entry)).readObject();
				if (object instanceof PersistentQueueDeleteMarker) {
					removeFromListDueToDeleteMarker((PersistentQueueDeleteMarker) object);
				} else {
					list.add((E) object);
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown entry in " + filename, e);
		} finally {
			in.close();
		}
		defragmentFile();
	}

	/**
	 * Rewrites the file with the elements still queued, through a temporary file and a rename.
	 */
	private void defragmentFile() throws IOException {
		File file = new File(f_directory, filename);
		File temp = new File(f_directory, filename + ".tmp");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
		try {
			for (E element : list) {
				writeEntry(out, element);
			}
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			throw new IOException("Failed to replace " + file);
		}
		f_removalsSinceDefragment = 0;
	}
}
