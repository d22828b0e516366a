/*
 * Sends the RemoveMemberRequest body for a group and member list under delAdmin.
 */
package chat.http.action;

import java.util.List;

public class RemoveAdminRequest extends RemoveMemberRequest
{
	public RemoveAdminRequest(String groupId, List memberIds)
	{
		super(groupId, memberIds);
	}

	@Override
	public String getActionName()
	{
		return "delAdmin";
	}
}
