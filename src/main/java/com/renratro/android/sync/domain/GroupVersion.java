/*
 * Pairs a group id with its synced version, matching the two columns of the GroupVersion table.
 */
package com.renratro.android.sync.domain;

public class GroupVersion {
    public Long groupId;
    public Integer version;

    public GroupVersion(final Long _groupId, final Integer _version) {
        groupId = _groupId;
        version = _version;
    }
}
