/*
 * Collects the outcome of a differential sync: counts of contacts and groups, and the ids created,
 * updated or deleted for each. The lists are final, so their references stay fixed while their
 * contents are filled in place.
 */
package com.renratro.android.sync.domain;

import java.util.ArrayList;
import java.util.List;

public class DifferentialResults {
	public int numContacts = 0;
	public int numGroups = 0;
	public final List<Long> createdContactList = new ArrayList<Long>();
	public final List<Long> updatedContactList = new ArrayList<Long>();
	public final List<Long> deletedContactList = new ArrayList<Long>();
	public final List<Long> createdGroupList = new ArrayList<Long>();
	public final List<Long> updatedGroupList = new ArrayList<Long>();
	public final List<Long> deletedGroupList = new ArrayList<Long>();
}
