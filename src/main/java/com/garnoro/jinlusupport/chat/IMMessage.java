/*
 * Holds one chat message as a mutable bean that can be passed between components as a Parcel and
 * sorted into time order. MessageManager fills it from the chat table, where message_id is the row
 * _id. The Parcel form writes and reads every field in one fixed order.
 */
package com.garnoro.jinlusupport.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聊天消息
 * type: 11 文字, 12 图片, 13 语音; msgType: 0 收到(左), 1 发出(右);
 * msg_status: 0 未读, 1 已读, 2 发送失败, 3 重发; time: "yyyy-MM-dd HH:mm:ss SSS".
 */
public class IMMessage implements Parcelable, Comparable<IMMessage> {

	private String from;
	private String fromname;
	private String content;
	private String time;
	private int type;
	private long msgIdOnServer;
	/**
	 * Local row id taken from the chat table's autoincrement _id; compareTo also uses it to break
	 * ties.
	 */
	private int message_id;
	private int msg_status;
	private int msgType;
	private boolean ifshowtime;

	public IMMessage() {
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromname() {
		return fromname;
	}

	public void setFromname(String fromname) {
		this.fromname = fromname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getMsgIdOnServer() {
		return msgIdOnServer;
	}

	public void setMsgIdOnServer(long msgIdOnServer) {
		this.msgIdOnServer = msgIdOnServer;
	}

	public int getMessage_id() {
		return message_id;
	}

	public void setMessage_id(int message_id) {
		this.message_id = message_id;
	}

	public int getMsg_status() {
		return msg_status;
	}

	public void setMsg_status(int msg_status) {
		this.msg_status = msg_status;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public boolean getIfshowtime() {
		return ifshowtime;
	}

	public void setIfshowtime(boolean ifshowtime) {
		this.ifshowtime = ifshowtime;
	}

	/**
	 * 按时间先后排序；时间格式固定，可按字符串比较，无时间的排在前面；同一时间的按保存的先后（message_id）
	 */
	@Override
	public int compareTo(IMMessage another) {
		// A null time becomes the empty string, which compares below any non-empty time, so
		// messages without a time sort first.
		String a = time == null ? "" : time;
		String b = another.getTime() == null ? "" : another.getTime();
		// Comparing the strings gives time order only because every time has the same fixed-width
		// layout.
		int byTime = a.compareTo(b);
		// Example: two messages with equal times and ids 5 and 7 give 5 - 7 = -2, so the earlier
		// saved row comes first.
		return byTime != 0 ? byTime : message_id - another.getMessage_id();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR must read the fields in exactly this order; a new field has to be added at the
		// same position in both places.
		dest.writeString(from);
		dest.writeString(fromname);
		dest.writeString(content);
		dest.writeString(time);
		dest.writeInt(type);
		dest.writeLong(msgIdOnServer);
		dest.writeInt(message_id);
		dest.writeInt(msg_status);
		dest.writeInt(msgType);
		// The flag travels as 1 or 0 and is read back by testing for 1.
		dest.writeInt(ifshowtime ? 1 : 0);
	}

	/**
	 * Required by the Parcelable contract; rebuilds a message through the no-argument constructor
	 * and direct field assignment.
	 */
	public static final Parcelable.Creator<IMMessage> CREATOR = new Parcelable.Creator<IMMessage>() {
		@Override
		public IMMessage createFromParcel(Parcel source) {
			IMMessage message = new IMMessage();
			message.from = source.readString();
			message.fromname = source.readString();
			message.content = source.readString();
			message.time = source.readString();
			message.type = source.readInt();
			message.msgIdOnServer = source.readLong();
			message.message_id = source.readInt();
			message.msg_status = source.readInt();
			message.msgType = source.readInt();
			message.ifshowtime = source.readInt() == 1;
			return message;
		}

		@Override
		public IMMessage[] newArray(int size) {
			return new IMMessage[size];
		}
	};
}
