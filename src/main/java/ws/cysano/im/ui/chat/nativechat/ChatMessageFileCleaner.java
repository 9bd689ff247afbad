/*
 * Deletes the cached files on disk behind a type-102 message, deriving each sibling path from the
 * stored path by replacing "scompress".
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Context;

import java.io.File;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.util.FileUtil;

public class ChatMessageFileCleaner {
	
	public static void deleteCompressedFiles(ChatGroupMessage cgm,Context context){
		// Other message types and a null message are ignored.
		if (cgm != null && 102 == cgm.messageType ) {
            int isSelfInt = cgm.isSelf;
            String message = cgm.message;
            // Example: "/x/scompress/a.jpg" becomes "/x/fcompress/a.jpg". Only the first
            // occurrence is replaced.
            String fcompressFile = message.replaceFirst("scompress",
                    "fcompress");
            FileUtil.deleteFile(new File(message));
            FileUtil.deleteFile(new File(fcompressFile));
            // The encrypttmp copy is removed only for messages with isSelf equal to 1.
            if(1 == isSelfInt){
                String encyptTmpFile = message.replaceFirst("scompress",
                        "original/encrypttmp");
                FileUtil.deleteFile(new File(encyptTmpFile));
            }
        }
	}
}
