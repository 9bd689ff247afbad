package ws.cysano.im.ui.chat.meta_model;

/**
 * The meta of the first part of a voice message. Voice is sent with the same layout as a file
 * (MsgSendUtil.sendVoiceFirstTransfer), with a provisional length; the real length and duration
 * follow in the last part (ChatMsgMeta).
 */
public class FileVoiceMsgMeta extends FileMsgMeta {

    public FileVoiceMsgMeta(byte[] meta) {
        super(meta);
    }
}
