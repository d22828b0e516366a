/*
 * Same body and 200-check reply handling as ConfirmMessageRequest, sent as readMessage.
 */
package chat.http.action;

public class ReadMessageRequest extends ConfirmMessageRequest
{
	public ReadMessageRequest(String chatId, String memberId)
	{
		super(chatId, memberId);
	}

	@Override
	public String getActionName()
	{
		return "readMessage";
	}
}
