/*
 * Plain holder for a group's id, parent id, name, row id and default flag, compared by value.
 */
package app.groupchat.model;

import java.util.ArrayList;

public class GroupData {

    public int groupId;

    public int parentId;

    public String name;

    public int rowId;

    public boolean isDefault = false;

    /**
     * rowId starts at 0 and isDefault at false, and callers set them afterwards.
     */
    public GroupData(int mId, int mParentId, String mName) {
        super();
        new ArrayList<>();
        new ArrayList<>();
        this.groupId = mId;
        this.parentId = mParentId;
        this.name = mName;
        isDefault = false;
    }

    /**
     * Two groups are equal only when all five fields match, including rowId and isDefault. A null
     * name matches only another null name.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GroupData other = (GroupData) obj;
        if (groupId != other.groupId) {
            return false;
        }
        if (isDefault != other.isDefault) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (parentId != other.parentId) {
            return false;
        }
        if (rowId != other.rowId) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same five fields as equals, so equal groups hash alike. The flag adds 1231 for
     * true and 1237 for false. For example, groupId 1, parentId 0, rowId 0, a null name and false
     * give 66404139.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + groupId;
        result = prime * result + ((isDefault) ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + parentId;
        result = prime * result + rowId;
        return result;
    }

    @Override
    public String toString() {
        // The labels use the m-prefixed names, as in Group [mId=1, mParentId=0, mName=null,
        // mRowId=0, mIsDefault=false].
        return new StringBuilder("Group [mId=").append(groupId).append(", mParentId=")
                .append(parentId).append(", mName=").append(name).append(", mRowId=")
                .append(rowId).append(", mIsDefault=").append(isDefault).append("]").toString();
    }


}
