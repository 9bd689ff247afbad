package ws.cysano.im.ui.chat.meta_model;

public class MsgFilePaths {
}
