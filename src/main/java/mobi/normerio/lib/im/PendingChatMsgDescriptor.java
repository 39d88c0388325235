/*
 * Tracks the upload state of one media chat message and, once the upload succeeds, fills its chat
 * message with the uploaded URLs and sizes and hands it to ChatManager to send. A descriptor
 * starts in the running state. failedGettingUrl or failedUploading clears that state, so
 * needToRetry turns true until sendToPeer records success, and markRunning sets it again for a new
 * attempt. The path, message and id getters read through to the wrapped MediaMessage and return
 * null or 0 when there is none.
 */
package mobi.normerio.lib.im;

import android.util.Log;

public class PendingChatMsgDescriptor 
{
	private static final String TAG = "PendingChatMsgDescriptor";
	private MediaMessage msg_;
	private boolean isStillRunning = true;
	private boolean didFailUpload=false;
	private boolean didFinishSuccessfully = false;
	private int uploadCount = 0;
	
	public PendingChatMsgDescriptor(MediaMessage msg)
	{
		this.msg_ = msg;
	}
	
	public boolean needToRetry()
	{
		// True only after a failure call has cleared the running flag and sendToPeer has not
		// recorded success; a new descriptor returns false because it starts running.
		return ( !isStillRunning && (!didFinishSuccessfully));
	}
	public boolean didFailUpload()
	{
		return didFailUpload;
	}
	public void markRunning()
	{
		isStillRunning = true;
	}
	public void failedGettingUrl()
	{
		isStillRunning = false;
	}
	public void failedUploading()
	{
		isStillRunning = false;
		// Unlike failedGettingUrl, this also records the upload failure that didFailUpload
		// reports.
		didFailUpload = true;
	}
	
	void sendToPeer(String fileName, String previewName,String browserFileName, String browserPreviewName,long previewSize, long attachmentSize){
		
		msg_.superChatMessage.setUrl(fileName);
		msg_.superChatMessage.setPreviewUrl(previewName);
		msg_.superChatMessage.setBrowserUrl(browserFileName);
		msg_.superChatMessage.setBrowserPreviewUrl(browserPreviewName);
		// The long sizes are cast to int, so a size above 2147483647 bytes becomes a different int
		// value.
		msg_.superChatMessage.setAttachmentSize((int)attachmentSize);
		msg_.superChatMessage.setPreviewSize((int)previewSize);
		
		// Success is recorded before the message goes to ChatManager, so needToRetry reports false
		// from here on whatever sendMessage does.
		didFinishSuccessfully = true;
		ChatManager.INSTANCE.sendMessage(msg_.superChatMessage);
		Log.d(TAG,String.format("Sent '%s' of type %d at %s uploaded at %s",msg_.superChatMessage.getMessage(), msg_.superChatMessage.getMediaType(), msg_.attachMentPath, fileName));
		
	}
	public MediaMessage getMediaMessage() {
		return msg_;
	}
	public void incrementUploadCount() {
		uploadCount++;
	}

	String getPath() {
		return msg_ != null ? msg_.attachMentPath : null;
	}

	String getPreviewPath() {
		return msg_ != null ? msg_.previewPath : null;
	}
	
	public String getMessage() {
		return msg_ != null ? msg_.superChatMessage.getMessage() : null;
	}
	
	int getMsgId() {
		// Returns 0 in place of an id when no MediaMessage is wrapped.
		return msg_ != null ? msg_.superChatMessage.getMsgId(): 0;
	}
}
