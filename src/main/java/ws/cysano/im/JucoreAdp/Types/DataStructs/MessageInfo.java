/*
 * Serializable message record keyed by kID, holding a name and text, with type, state and level
 * fields that callers set directly.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.List;

/**
 * 对消息的最底层的封装
 * 
 * 
 */
public class MessageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int kID;
	public List<String> topName;
	public String name;
	public String messageInfo;
	public String messageState;
	public int messageType;
	public int chatType;
	public int resourceflag;
	public int chatterLevel;

	/**
	 * Sets only the id, name and text; topName stays null and the other int fields stay 0.
	 */
	public MessageInfo(int kId, String name, String information) {
		this.kID = kId;
		this.name = name;
		this.messageInfo = information;
	}

	public int getId() {
		return kID;
	}

	/**
	 * Takes an Integer, so passing null throws NullPointerException when it is unboxed into kID.
	 */
	public void setId(Integer ID) {
		this.kID = ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessageInfo() {
		return messageInfo;
	}

	/**
	 * Writes messageInfo, the same value that getMessageInfo returns.
	 */
	public void setMobile(String information) {
		this.messageInfo = information;
	}

}
