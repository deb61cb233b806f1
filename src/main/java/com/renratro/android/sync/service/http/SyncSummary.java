package com.renratro.android.sync.service.http;

import com.renratro.android.sync.exception.SyncException;

import java.util.Collection;

/**
 * Result holder filled by the sync code through its public fields. ackList and syncException stay
 * null until assigned; a null syncException means none was recorded.
 */
public class SyncSummary {
	/**
	 * Local traversal changes.
	 */
	public int createCount = 0;
	public int updateCount = 0;
	public int deleteCount = 0;
	/**
	 * Total number of operations, starting at 0.
	 */
	public int totalOperation = 0;
	/**
	 * List of acknowledgments summarizing what happened.
	 */
	public Collection<Ack> ackList = null;
	/**
	 * Exception that may have occurred during the sync.
	 */
	public SyncException syncException = null;
	
	/**
	 * Simplified representation of an Ack element 
	 *
	 */
	static public class Ack {
		public static final String CONTACT = "contact";
		public static final String GROUP = "group";
		public static final String IMAGE = "file-image";
		public static final String AUDIO = "file-audio";
		public static final String VIDEO = "file-video";
		public static final String FILE = "file";
		public static final String STATUS = "status";
		public static final String LOCATION = "location";
		public final String masterId;
		/**
		 * sourceId is the only non-final identity field and can be replaced after construction.
		 */
		public String sourceId;
		public final String contentType;
		public final String result;
		public final String operation;
		public final String locator;
		public int batchResultArrayId;
		
		public Ack(String sourceId, String masterId, String contentType, String result, String operation, String locator) {
			this.masterId = masterId;
			this.sourceId = sourceId;
			this.contentType = contentType;
			this.result = result;
			this.operation = operation;
			this.locator = locator;
			// -1 marks an Ack built without a batch result index.
			this.batchResultArrayId = -1;
		}
		
		public Ack(String sourceId, String masterId, String contentType, String result, String operation, String locator, int batchResultArrayId) {
			this.masterId = masterId;
			this.sourceId = sourceId;
			this.contentType = contentType;
			this.result = result;
			this.operation = operation;
			this.locator = locator;
			this.batchResultArrayId = batchResultArrayId;
		}

		/**
		 * batchResultArrayId is left out of this text.
		 */
		public String toString() {
			String ret = "";
			ret += "{";
			ret += "[MasterId: " + masterId + "]";
			ret += "[SourceId: " + sourceId + "]";
			ret += "[ContentType: " + contentType + "]";
			ret += "[Operation: " + operation + "]";
			ret += "[Locator: " + locator + "]";
			ret += "[Result: " + result + "]";
			ret += "}";
			return ret;
		}
	}
}
