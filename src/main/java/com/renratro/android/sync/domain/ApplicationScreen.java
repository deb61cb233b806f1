/*
 * Models one screen of a flow: its id, title and body, an optional form, and the transitions
 * leading out of it. The transition list starts empty and grows through addTransition.
 * ApplicationFlow.isValidFlow reads ids and transition targets from it, and toString nests the
 * form's text and each transition's text.
 */
package com.renratro.android.sync.domain;

import java.util.ArrayList;
import java.util.List;

public class ApplicationScreen {
	protected Integer f_id;
	protected String f_title;
	protected String f_body;
	/**
	 * Null when the screen has no form, in which case toString prints "null".
	 */
	protected ApplicationForm f_form;
	protected List<ApplicationTransition> f_transitions;
	
	public ApplicationScreen() {
		f_transitions = new ArrayList<ApplicationTransition>();
	}

	public ApplicationForm getForm() {
		return f_form;
	}

	public void setForm(ApplicationForm form) {
		f_form = form;
	}

	public Integer getId() {
		return f_id;
	}

	public void setId(Integer id) {
		f_id = id;
	}

	/**
	 * Returns the live list that isValidFlow iterates, so changes made here affect validation.
	 */
	public List<ApplicationTransition> getTransitions() {
		return f_transitions;
	}
	
	public void addTransition(ApplicationTransition transition) {
		f_transitions.add(transition);
	}
	
	public String getBody() {
		return f_body;
	}

	public void setBody(String body) {
		f_body = body;
	}

	public String getTitle() {
		return f_title;
	}

	public void setTitle(String title) {
		f_title = title;
	}

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("[Id: " + f_id + "]");
        builder.append("[Title: " + f_title + "]");
        builder.append("[Body: " + f_body + "]");
        builder.append("[Form : " + f_form + "]");
        for (ApplicationTransition transition : f_transitions) {
            builder.append("[Transition: " + transition + "]");
        }
        builder.append("}");
        return builder.toString();
    }
}
