/*
 * Groups an id with an ordered list of inputs: addInput appends, getInputs exposes the live list,
 * and toString prints the id followed by each input's own text.
 */
package com.renratro.android.sync.domain;

import java.util.ArrayList;
import java.util.List;

public class ApplicationForm {
	protected Integer f_id;
	protected List<ApplicationInput> f_inputs;

	public ApplicationForm() {
		f_inputs = new ArrayList<ApplicationInput>();
	}
	
	public Integer getId() {
		return f_id;
	}

	public void setId(Integer formId) {
		f_id = formId;
	}

	/**
	 * Returns the live list, so changes made through it show up in this form.
	 */
	public List<ApplicationInput> getInputs() {
		return f_inputs;
	}
	
	public void addInput(ApplicationInput input) {
		f_inputs.add(input);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("[Id: " + f_id + "]");
		for (ApplicationInput input : f_inputs) {
			builder.append("[Input: " + input + "]");
		}
		builder.append("}");
		return builder.toString();
	}
}
