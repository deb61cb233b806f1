/*
 * Describes one prompt of a form: its id and text, whether letters and whitespace are allowed, an
 * optional list of accepted responses, and the response that was entered. The id and prompt are
 * fixed at construction. The two flags default to false and the response defaults to null until
 * set.
 */
package com.renratro.android.sync.domain;

import java.util.ArrayList;
import java.util.List;

public class ApplicationInput
{
	protected int f_id;
	protected String f_prompt;
	protected boolean f_isAllowLetters;
	protected boolean f_isAllowWhitespace;
	/**
	 * Null until the first addValidResponse call, so an input with no listed responses reports
	 * null rather than an empty list.
	 */
	protected List<String> f_validResponses;
	protected String f_response;
	
	public ApplicationInput(final String prompt, final int id)
	{
		f_prompt = prompt;
		f_id = id;
	}
	
	public int getId()
	{
		return f_id;
	}
	
	public String getPrompt()
	{
		return f_prompt;
	}

	public void setResponse(final String response)
	{
		f_response = response;
	}

	public String getResponse()
	{
		return f_response;
	}

	/**
	 * Creates the list on first use, then appends; duplicate responses are kept.
	 */
	public void addValidResponse(final String validResponse)
	{
		if (f_validResponses == null)
		{
			f_validResponses = new ArrayList<String>();
		}
		f_validResponses.add(validResponse);
	}
	
	/**
	 * Returns null when no response was ever added.
	 */
	public List<String> getValidResponses()
	{
		return f_validResponses;
	}
	
	public boolean isAllowLetters()
	{
		return f_isAllowLetters;
	}
	
	public void setAllowLetters(final boolean isAllowLetters)
	{
		f_isAllowLetters = isAllowLetters;
	}

	public boolean isAllowWhitespace()
	{
		return f_isAllowWhitespace;
	}
	
	public void setAllowWhitespace(final boolean isAllowWhitespace)
	{
		f_isAllowWhitespace = isAllowWhitespace;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("[Id: " + f_id + "]");
		builder.append("[Prompt: " + f_prompt + "]");
		builder.append("[AllowLetters: " + f_isAllowLetters + "]");
		builder.append("[AllowWhitespace: " + f_isAllowWhitespace + "]");
		// valid responses are created lazily and may be absent
		if (f_validResponses != null)
		{
			for (final String response : f_validResponses)
			{
				builder.append("[ValidResponse: " + response + "]");
			}
		}
		builder.append("[Response: " + f_response + "]");
		builder.append("}");
		return builder.toString();
	}
}
