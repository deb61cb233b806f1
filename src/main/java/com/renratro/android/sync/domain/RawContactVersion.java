package com.renratro.android.sync.domain;

// DTO holding a raw contact id and its version
public class RawContactVersion {
	/**
	 * Both fields are boxed, so either one may be null.
	 */
	public Long rawContactId;
	public Integer version;

	public RawContactVersion(Long rawContactId, Integer version) {
		this.rawContactId = rawContactId;
		this.version = version;
	}
}
