/*
 * Keeps a static lookup table from a two-byte message code to the MessageTask that handles it, so
 * a frame can be dispatched by its code alone. Each task class exposes a TYPE byte and an OP byte,
 * and wrap packs the two into one short key. initialize fills the table with one instance per
 * code, covering session, chat, file-transfer and commerce tasks, and getTask looks a code up.
 * initialize must run first, because addFactory and getTask both use the map it creates.
 */
package com.garnoro.jinlusupport.chat.task;

import com.garnoro.jinlusupport.chat.task.request.ChatMsgRequestUnreadTask;
import com.garnoro.jinlusupport.chat.task.request.ChatMsgResponseBackTask;
import com.garnoro.jinlusupport.chat.task.request.ChatMsgSendTask;
import com.garnoro.jinlusupport.chat.task.request.CheckMessageTask;
import com.garnoro.jinlusupport.chat.task.request.CheckOlineRequestTask;
import com.garnoro.jinlusupport.chat.task.request.HandRequestTask;
import com.garnoro.jinlusupport.chat.task.request.LoggedRequestTask;
import com.garnoro.jinlusupport.chat.task.request.LogoutRequestTask;
import com.garnoro.jinlusupport.chat.task.request.MsgCenterRequestTask;
import com.garnoro.jinlusupport.chat.task.request.QueryFileTypeListRequestTask;
import com.garnoro.jinlusupport.chat.task.request.SendFileRequestTask;
import com.garnoro.jinlusupport.chat.task.request.UploadFileRequestTask;
import com.garnoro.jinlusupport.chat.task.request.UploadFileToCrmRequestTask;
import com.garnoro.jinlusupport.chat.task.response.ChatFileMsgResponseTask;
import com.garnoro.jinlusupport.chat.task.response.ChatMsgResponseTask;
import com.garnoro.jinlusupport.chat.task.response.ChatMsgSendResponseTask;
import com.garnoro.jinlusupport.chat.task.response.CheckMessageResponseTask;
import com.garnoro.jinlusupport.chat.task.response.CheckOlineResponseTask;
import com.garnoro.jinlusupport.chat.task.response.HandResponseTask;
import com.garnoro.jinlusupport.chat.task.response.LoggedResponseTask;
import com.garnoro.jinlusupport.chat.task.response.LogoutResponseTask;
import com.garnoro.jinlusupport.chat.task.response.MsgCenterFailedResponseTask;
import com.garnoro.jinlusupport.chat.task.response.MsgCenterResponseTask;
import com.garnoro.jinlusupport.chat.task.response.QueryFileTypeListResponseTask;
import com.garnoro.jinlusupport.chat.task.response.SendFileResponseTask;
import com.garnoro.jinlusupport.chat.task.response.SysMsgResponseTask;
import com.garnoro.jinlusupport.chat.task.response.UploadFileResponseTask;
import com.garnoro.jinlusupport.chat.task.response.UploadFileToCrmResponseTask;
import com.garnoro.jinlusupport.normal.task.request.AddBankcardRequestTask;
import com.garnoro.jinlusupport.normal.task.request.ApplyBuyRequestTask;
import com.garnoro.jinlusupport.normal.task.request.BankcardListReqeustTask;
import com.garnoro.jinlusupport.normal.task.request.CityListRequestTask;
import com.garnoro.jinlusupport.normal.task.request.ModifyDealPwdRequestTask;
import com.garnoro.jinlusupport.normal.task.request.PaymentRequestTask;
import com.garnoro.jinlusupport.normal.task.request.SetDealPwdRequestTask;
import com.garnoro.jinlusupport.normal.task.request.TimeAxisRequestTask;
import com.garnoro.jinlusupport.normal.task.response.AddBankCardResponseTask;
import com.garnoro.jinlusupport.normal.task.response.ApplyBuyResponseTask;
import com.garnoro.jinlusupport.normal.task.response.BankListResponseTask;
import com.garnoro.jinlusupport.normal.task.response.CityListResponseTask;
import com.garnoro.jinlusupport.normal.task.response.ModifyDealPwdResponseTask;
import com.garnoro.jinlusupport.normal.task.response.PaymentResponseTask;
import com.garnoro.jinlusupport.normal.task.response.SetDealPasswordResponseTask;
import com.garnoro.jinlusupport.normal.task.response.TimeAxisResponseTask;

import java.util.HashMap;
import java.util.Map;

public class MessageFactory {

	/**
	 * The map is keyed by wrap(TYPE, OP) and stays null until initialize runs, so a lookup before
	 * then throws NullPointerException. Each value is one shared instance, reused for every
	 * message with that code, so any state a task keeps is shared across those messages.
	 */
	private static Map<Short, MessageTask> tasks;

	/**
	 * Replaces the whole map with a new one, so calling it again discards any entries added
	 * earlier through addFactory.
	 */
	public static void initialize() {
		// HashMap.put overwrites, so if two task classes declared the same TYPE and OP pair, only
		// the one put later would stay in the table.
		tasks = new HashMap<Short, MessageTask>();
		tasks.put(MessageFactory.wrap(LoggedResponseTask.TYPE, LoggedResponseTask.OP), new LoggedResponseTask());
		tasks.put(MessageFactory.wrap(HandResponseTask.TYPE, HandResponseTask.OP), new HandResponseTask());
		tasks.put(MessageFactory.wrap(LogoutResponseTask.TYPE, LogoutResponseTask.OP), new LogoutResponseTask());
		tasks.put(MessageFactory.wrap(CheckOlineResponseTask.TYPE, CheckOlineResponseTask.OP), new CheckOlineResponseTask());

		// Request tasks share this one table with response tasks, and only their codes tell the
		// two kinds apart.
		tasks.put(MessageFactory.wrap(HandRequestTask.TYPE, HandRequestTask.OP), new HandRequestTask());
		tasks.put(MessageFactory.wrap(CheckOlineRequestTask.TYPE, CheckOlineRequestTask.OP), new CheckOlineRequestTask());
		tasks.put(MessageFactory.wrap(LogoutRequestTask.TYPE, LogoutRequestTask.OP), new LogoutRequestTask());
		tasks.put(MessageFactory.wrap(LoggedRequestTask.TYPE, LoggedRequestTask.OP), new LoggedRequestTask());

		// 服务器检测在线
		tasks.put(MessageFactory.wrap(CheckMessageTask.TYPE, CheckMessageTask.OP), new CheckMessageTask());
		tasks.put(MessageFactory.wrap(CheckMessageResponseTask.TYPE, CheckMessageResponseTask.OP), new CheckMessageResponseTask());

		// 接收客服的消息应答
		tasks.put(MessageFactory.wrap(ChatMsgRequestUnreadTask.TYPE, ChatMsgRequestUnreadTask.OP), new ChatMsgRequestUnreadTask());
		// 接收客服的聊天消息
		tasks.put(MessageFactory.wrap(ChatMsgResponseTask.TYPE, ChatMsgResponseTask.OP), new ChatMsgResponseTask());
		// Each task here is registered under its own class's TYPE and OP, so the grouping comments
		// describe intent but do not affect lookup.
		tasks.put(MessageFactory.wrap(ChatMsgSendTask.TYPE, ChatMsgSendTask.OP), new ChatMsgSendTask());

		// 系统公告
		tasks.put(MessageFactory.wrap(SysMsgResponseTask.TYPE, SysMsgResponseTask.OP), new SysMsgResponseTask());

		// 消息中心
		tasks.put(MessageFactory.wrap(MsgCenterRequestTask.TYPE, MsgCenterRequestTask.OP), new MsgCenterRequestTask());
		tasks.put(MessageFactory.wrap(MsgCenterResponseTask.TYPE, MsgCenterResponseTask.OP), new MsgCenterResponseTask());
		tasks.put(MessageFactory.wrap(MsgCenterFailedResponseTask.TYPE, MsgCenterFailedResponseTask.OP), new MsgCenterFailedResponseTask());

		// 手机消息服务器返回的聊天消息
		tasks.put(MessageFactory.wrap(ChatMsgSendResponseTask.TYPE, ChatMsgSendResponseTask.OP), new ChatMsgSendResponseTask());
		tasks.put(MessageFactory.wrap(ChatMsgResponseBackTask.TYPE, ChatMsgResponseBackTask.OP), new ChatMsgResponseBackTask());
		// 启动上传文件
		tasks.put(MessageFactory.wrap(SendFileRequestTask.TYPE, SendFileRequestTask.OP), new SendFileRequestTask());
		// 获取文件传输地址
		tasks.put(MessageFactory.wrap(SendFileResponseTask.TYPE, SendFileResponseTask.OP), new SendFileResponseTask());
		// 启动下载附件
		tasks.put(MessageFactory.wrap(UploadFileRequestTask.TYPE, UploadFileRequestTask.OP), new UploadFileRequestTask());
		// 获取对应附件下载地址
		tasks.put(MessageFactory.wrap(UploadFileResponseTask.TYPE, UploadFileResponseTask.OP), new UploadFileResponseTask());
		// 消息广播：文件
		tasks.put(MessageFactory.wrap(ChatFileMsgResponseTask.TYPE, ChatFileMsgResponseTask.OP), new ChatFileMsgResponseTask());

		// 获取文件类型列表
		tasks.put(MessageFactory.wrap(QueryFileTypeListResponseTask.TYPE, QueryFileTypeListResponseTask.OP), new QueryFileTypeListResponseTask());
		tasks.put(MessageFactory.wrap(QueryFileTypeListRequestTask.TYPE, QueryFileTypeListRequestTask.OP), new QueryFileTypeListRequestTask());

		// 上传文件到crm
		tasks.put(MessageFactory.wrap(UploadFileToCrmRequestTask.TYPE, UploadFileToCrmRequestTask.OP), new UploadFileToCrmRequestTask());
		tasks.put(MessageFactory.wrap(UploadFileToCrmResponseTask.TYPE, UploadFileToCrmResponseTask.OP), new UploadFileToCrmResponseTask());
		
		
		
		// 以下是电商部分
		
		// city list
		tasks.put(MessageFactory.wrap(CityListRequestTask.TYPE, CityListRequestTask.OP), new CityListRequestTask());
		// The class name spelled BankcardListReqeustTask is imported under exactly that spelling,
		// and renaming it means changing the import and this line together.
		tasks.put(MessageFactory.wrap(BankcardListReqeustTask.TYPE, BankcardListReqeustTask.OP), new BankcardListReqeustTask());
		tasks.put(MessageFactory.wrap(TimeAxisRequestTask.TYPE, TimeAxisRequestTask.OP), new TimeAxisRequestTask());
		tasks.put(MessageFactory.wrap(AddBankcardRequestTask.TYPE, AddBankcardRequestTask.OP), new AddBankcardRequestTask());
		tasks.put(MessageFactory.wrap(SetDealPwdRequestTask.TYPE, SetDealPwdRequestTask.OP), new SetDealPwdRequestTask());
		tasks.put(MessageFactory.wrap(ApplyBuyRequestTask.TYPE, ApplyBuyRequestTask.OP), new ApplyBuyRequestTask());
		
		
		
		// Response tasks for the commerce requests registered just above, each under its own code.
		tasks.put(MessageFactory.wrap(CityListResponseTask.TYPE, CityListResponseTask.OP), new CityListResponseTask());
		tasks.put(MessageFactory.wrap(BankListResponseTask.TYPE, BankListResponseTask.OP), new BankListResponseTask());
		tasks.put(MessageFactory.wrap(TimeAxisResponseTask.TYPE, TimeAxisResponseTask.OP), new TimeAxisResponseTask());
		tasks.put(MessageFactory.wrap(AddBankCardResponseTask.TYPE, AddBankCardResponseTask.OP), new AddBankCardResponseTask());
		tasks.put(MessageFactory.wrap(SetDealPasswordResponseTask.TYPE, SetDealPasswordResponseTask.OP), new SetDealPasswordResponseTask());
		tasks.put(MessageFactory.wrap(ApplyBuyResponseTask.TYPE, ApplyBuyResponseTask.OP), new ApplyBuyResponseTask());
		
		// The payment and deal-password-change tasks come in pairs, with each request put right
		// before its response.
		tasks.put(MessageFactory.wrap(PaymentRequestTask.TYPE, PaymentRequestTask.OP), new PaymentRequestTask());
		tasks.put(MessageFactory.wrap(PaymentResponseTask.TYPE, PaymentResponseTask.OP), new PaymentResponseTask());
		tasks.put(MessageFactory.wrap(ModifyDealPwdRequestTask.TYPE, ModifyDealPwdRequestTask.OP), new ModifyDealPwdRequestTask());
		tasks.put(MessageFactory.wrap(ModifyDealPwdResponseTask.TYPE, ModifyDealPwdResponseTask.OP), new ModifyDealPwdResponseTask());
		
		

	}

	/**
	 * Adds or replaces one entry after initialize. The key must already be packed as wrap(TYPE,
	 * OP), or getTask will not find it. Calling this before initialize throws NullPointerException
	 * because the map is still null.
	 */
	public static void addFactory(short option, MessageTask message) {
		tasks.put(option, message);
	}

	/**
	 * Returns the shared task for a packed code, or null when nothing is registered under it, so
	 * callers must check the result before calling execute.
	 */
	public static MessageTask getTask(short key) {
		return tasks.get(key);
	}

	/**
	 * Puts high in the upper 8 bits and low in the lower 8 bits; for example, wrap(16, 1) gives 16
	 * << 8 = 4096, then OR 1 = 4097 (0x1001). Both bytes are sign-extended to int first, so low
	 * must be in 0..127: a low of -1 becomes 0xFFFFFFFF and the OR yields -1 whatever high was. A
	 * negative high still works, since the short cast keeps only the lower 16 bits: -128 gives
	 * 0x8001 with low 1.
	 */
	public static short wrap(byte high, byte low) {
		return (short) (high << 8 | low);
	}
}
