/*
 * Holds a screen-based application flow: a name, a description, a start screen id and an ordered
 * list of screens, each carrying its own transitions. isValidFlow checks the flow's structure
 * before use. Screen ids must be unique, and each transition target must be either a known screen
 * id or one of the EXIT, RESUME or SUBMIT codes.
 */
package com.renratro.android.sync.domain;

import com.renratro.android.sync.exception.AppFlowDownloadException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ApplicationFlow {
	private String f_appFlowName;
	private String f_appFlowDescription;
	private Integer f_startScreenId;
	private List<ApplicationScreen> f_screens;
	public AppFlowDownloadException f_exception;

	public ApplicationFlow() {
		f_screens = new ArrayList<ApplicationScreen>();
	}

	/**
	 * Collects screen ids while rejecting duplicates, then checks each distinct target; e.g.
	 * screens 1 and 2 with targets "2" and "-1" pass, while a target "3" fails. Targets are parsed
	 * with new Integer(String), so a non-numeric target throws NumberFormatException.
	 */
	public static boolean isValidFlow(ApplicationFlow flow) {
		HashSet<Integer> usedScreenIds = new HashSet<Integer>();
		HashSet<Integer> usedTransitionIds = new HashSet<Integer>();
		for (ApplicationScreen screen : flow.getScreens()) {
			Integer screenId = new Integer(screen.getId());
			if (usedScreenIds.contains(screenId)) {
				// duplicate screen ids!
				return false;
			}
			usedScreenIds.add(screenId);
			for (ApplicationTransition transition : screen.getTransitions()) {
				Integer transitionId = new Integer(transition.getTransition());
				usedTransitionIds.add(transitionId);
			}
		}
		// These three codes skip the screen lookup because they stand for flow actions rather than
		// screens.
		for (Integer usedTransitionId : usedTransitionIds) {
			if (usedTransitionId.equals(ApplicationTransition.EXIT)
					|| usedTransitionId.equals(ApplicationTransition.RESUME)
					|| usedTransitionId.equals(ApplicationTransition.SUBMIT)) {
				continue;
			}
			if (!usedScreenIds.contains(usedTransitionId)) {
				// a transition pointed to an unknown screen.
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the live list, so callers that add screens change this flow directly.
	 */
	public List<ApplicationScreen> getScreens() {
		return f_screens;
	}
	
	public String getAppFlowName() {
		return f_appFlowName;
	}

	public void setAppFlowName(String appFlowDisplayName) {
		this.f_appFlowName = appFlowDisplayName;
	}
	
	public void setScreens(List<ApplicationScreen> f_screens) {
		this.f_screens = f_screens;
	}

	public Integer getStartScreenId() {
		return f_startScreenId;
	}

	public void setStartScreenId(Integer f_startScreenId) {
		this.f_startScreenId = f_startScreenId;
	}
	
	public String getAppFlowDescription() {
		return f_appFlowDescription;
	}

	public void setAppFlowDescription(String appFlowDescription) {
		this.f_appFlowDescription = appFlowDescription;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("[Name: " + f_appFlowName + "]");
		builder.append("[Description: " + f_appFlowDescription + "]");
		builder.append("[StartScreenId: " + f_startScreenId + "]");
		for (ApplicationScreen screen : f_screens) {
			builder.append("[Screen: " + screen + "]");
		}
		builder.append("}");
		return builder.toString();
	}
}
