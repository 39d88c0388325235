package mobi.normerio.lib.wire.control;

import mobi.normerio.lib.phone.GlobalizedNumber;

/**
 * This is chat message sent in chatroom.
 */
public class ChatroomChatMessage extends TiklMessage
{
    /**
     * Kept fixed so serialized messages written with this value still deserialize.
     */
    private static final long serialVersionUID = 1L;

    public int msgId;
    /**
     * Reuses the ChatMessage constants so both message kinds share the same codes.
     */
    public int mediaType = ChatMessage.MediaType.LEGACY;
    public int length = ChatMessage.UNKNOWN_LENGTH; // To support length-based signaling for
                                        // voice. 0 for text-only custom string.
    public int previewSize = -1;

    public int specialFlag = ChatMessage.NO_FLAG;

    public String senderDisplayName;

    // url and ext are used to retrieve the attachment original content, if
    // present
    public String url;
    public String attachmentExt;
    public int attachmentSize = -1;
    public String previewUrl;
    public String previewExt;
    // for web hosted picture, browserPreviewUrl redirects to a web page for
    // FB/FF users to view and share
    public String browserPreviewUrl;
    // this URL (pointed from liveAvatarUrl) points to a web page that contains
    // the latest
    // picture(profile picture), it could be used to port into other always
    // updated places.
    public String liveAvatarUrl;
    // when a wallpost refer to a FB post through fb object id, there would
    // exist
    // a sharing stream, this browerUrl is used to open the web page for the
    // message
    public String browserUrl;

    public String message; // A text or custom string message. May be
    // null.
    public ChatMessage.Location location;
    public boolean ignoringUnknownMediaType = false;
    public boolean isWallPost = false;

    public GlobalizedNumber from = new GlobalizedNumber("us", // placeHolder
            "You forgot to initialize Chat from field");

    public int attachedMsgId = -1; // comment on the message whose id is
                                   // @attachedMsgId

    public boolean resend = false;
    /**
     * Identifies the chatroom in place of a recipient list; null when unset.
     */
    public String chatroomId = null;
    public DeliveryControl deliveryControl = null;

    @Override
    public boolean equals(Object o)
    {
        boolean result = true;
        if (o instanceof ChatroomChatMessage)
        {
            ChatroomChatMessage other = (ChatroomChatMessage) o;

            boolean messageEqual = (this.message == null) ? other.message == null : this.message
                    .equals(other.message);
            boolean fromEqual = (this.from == null) ? other.from == null : this.from
                    .equals(other.from);
            boolean chatroomEqual = (this.chatroomId == null) ? other.chatroomId == null : this.chatroomId
                    .equals(other.chatroomId);

            // Equality uses the superclass fields, msgId, chatroomId, from and message; media
            // type, attachments, location and flags are ignored.
            result = result && super.equals(o) && (this.msgId == other.msgId)
                    && chatroomEqual && fromEqual && messageEqual;
        } else
        {
            result = false;
        }

        return result;
    }
}
