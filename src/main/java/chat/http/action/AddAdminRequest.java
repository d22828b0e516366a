/*
 * Sends the same body as RemoveMemberRequest, only under the action name addAdmin.
 */
package chat.http.action;

import java.util.List;

public class AddAdminRequest extends RemoveMemberRequest
{
	public AddAdminRequest(String groupId, List memberIds)
	{
		super(groupId, memberIds);
	}

	@Override
	public String getActionName()
	{
		return "addAdmin";
	}
}
