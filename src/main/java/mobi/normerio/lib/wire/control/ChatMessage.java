package mobi.normerio.lib.wire.control;

import java.io.Serializable;
import java.util.Arrays;

import mobi.normerio.lib.phone.GlobalizedNumber;

/**
 * equals compares only the superclass fields, msgId, to, from and message; media type,
 * attachments, location and flags are ignored.
 */
public class ChatMessage extends TiklMessage
{
    /**
     * Kept fixed so serialized messages written with this value still deserialize; changing it
     * breaks that.
     */
    private static final long serialVersionUID = 1L;
    public static final int UNKNOWN_LENGTH = -1; // Length unknown when the
                                                 // message is text-only with
                                                 // custom
    // string, or location message.
    public static final int NO_FLAG = -1;

    public static final int SPECIAL_FLAG_PAGE = 1;
    public static final int SPECIAL_FLAG_AVATAR = 2;

    public class MediaType
    {
        public static final int LEGACY = -1; // the message is before client
                                             // starting advertising capability
        public static final int TEXT = 0; // text only
        public static final int VOICE_AMR = 10;
        public static final int VOICE_SPEEX = 11;
        public static final int IMAGE = 20;
        public static final int VIDEO = 30;
        public static final int LOCATION = 40; // location message.
        public static final int STATUS_CHANGE_NOTIFICATION = 50;
        public static final int VOICE_SNAP = 60;
        public static final int GENERIC_FILE = 70;
        public static final int SDK_CUSTOM_STRING = 1000;
    }

    /**
     * The constructor takes latitude first although longitude is declared first; keep argument
     * order in mind when calling it.
     */
    public static class Location implements Serializable
    {
        public Location(double latitude, double longitude)
        {
            this.latitude = latitude;
            this.longitude = longitude;
        }
        public final double longitude;
        public final double latitude;

        private static final long serialVersionUID = 1L;

    }

    public int msgId;
    /**
     * Defaults to LEGACY rather than TEXT, so a message whose type was never set can be told apart
     * from a text message.
     */
    public int mediaType = MediaType.LEGACY;
    public int length = UNKNOWN_LENGTH; // To support length-based signaling for
                                        // voice. 0 for text-only custom string.
    public int previewSize = -1;

    // Special flag - certain conditions related to pages
    public int specialFlag = NO_FLAG;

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
    public Location location;
    public boolean ignoringUnknownMediaType = false;
    public boolean isWallPost = false;

    /**
     * Starts as a placeholder rather than null, so an unset sender shows this text instead of
     * failing on null.
     */
    public GlobalizedNumber from = new GlobalizedNumber("us", // placeHolder
            "You forgot to initialize Chat from field");
    public GlobalizedNumber[] to; // This may be null if the message is a
                                  // wallpost

    public int attachedMsgId = -1; // comment on the message whose id is
                                   // @attachedMsgId

    public boolean resend = false;
    public DeliveryControl deliveryControl = null;

    @Override
    public boolean equals(Object o)
    {
        boolean result = true;
        // A null argument fails instanceof and gives false; a subclass instance can still compare
        // equal.
        if (o instanceof ChatMessage)
        {
            ChatMessage other = (ChatMessage) o;

            boolean messageEqual = (this.message == null) ? other.message == null : this.message
                    .equals(other.message);
            boolean fromEqual = (this.from == null) ? other.from == null : this.from
                    .equals(other.from);

            // Arrays.equals compares recipients element by element and in order, and treats two
            // null arrays as equal, which covers wall posts.
            result = result && super.equals(o) && (this.msgId == other.msgId)
                    && Arrays.equals(this.to, other.to) && fromEqual && messageEqual;
        } else
        {
            result = false;
        }

        return result;
    }
}
