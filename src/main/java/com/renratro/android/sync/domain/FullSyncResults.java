/*
 * Gathers full-sync counts for contacts, groups and each media type, plus lists of contact and
 * group version entries.
 */
package com.renratro.android.sync.domain;

import java.util.ArrayList;
import java.util.List;

public class FullSyncResults {
	public int numContacts = 0;
	public int numGroups = 0;
	public int numAudios = 0;
	public int numVideos = 0;
	public int numImages = 0;
	public List<RawContactVersion> rawContactVersionList = new ArrayList<RawContactVersion>();
	public List<GroupVersion> groupVersionList = new ArrayList<GroupVersion>();
}
