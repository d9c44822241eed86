/*
 * Checks the message store's paging and its recent-contact summary against the app database,
 * saving messages through a helper that stamps each with a minute of one fixed hour, so save order
 * and time order agree. The paging test reads pages newest first and confirms that the id from
 * selectLastInsertId and a status update reach the stored row. The contacts test pairs saved
 * messages with notices from NoticeManager to check the unread count, its reset and its removal
 * along with the history. Both managers come from getInstance on the same application context.
 */
package com.solneren.android.athena.mina.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garnoro.jinlusupport.chat.IMMessage;
import com.solneren.android.athena.mina.data.ChartHisBean;
import com.solneren.android.athena.mina.data.Notice;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chat history and notices in athena.db, as ChatActivity, ChatListActivity and the listeners use them. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final MessageManager messages = MessageManager.getInstance(context);
	private final NoticeManager notices = NoticeManager.getInstance(context);

	/**
	 * Returns the id that saveIMMessage gives; minute is zero-padded to two digits, so minute 5
	 * becomes 10:05 and the time strings sort in the order they were saved.
	 */
	private long save(String from, String content, int minute) {
		IMMessage message = new IMMessage();
		message.setFrom(from);
		message.setFromname(from + "name");
		message.setContent(content);
		message.setTime(String.format("2024-05-01 10:%02d:00 000", minute));
		message.setType(11);
		return messages.saveIMMessage(message);
	}

	/**
	 * Unread state lives in these notices, not in the messages: the summary counts notices of
	 * status 1 and ignores status 0, as the assertions below show.
	 */
	private void notice(String from, int status) {
		Notice notice = new Notice();
		notice.setNoticeType(3);
		notice.setFrom(from);
		notice.setStatus(status);
		notices.saveNotice(notice);
	}

	private static String contents(List<IMMessage> list) {
		StringBuilder sb = new StringBuilder();
		for (IMMessage message : list) {
			sb.append(message.getContent()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void pagesNewestFirstWithPageZeroAsOneAndSkip() {
		long id = 0;
		// Minutes 0 to 34, so m34 is the newest and m0 the oldest.
		for (int i = 0; i < 35; i++) {
			id = save("li", "m" + i, i);
		}
		// This other sender's message is the newest overall, yet it never appears in the first
		// sender's pages, which shows that paging filters by sender.
		save("wang", "other", 59);
		List<IMMessage> first = messages.getMessageListByFrom("li", 0, 30, 0);
		assertEquals(30, first.size());
		assertEquals("m34", first.get(0).getContent());
		// Page 0 and page 1 return the same rows, so a caller may start counting pages at either.
		assertEquals(contents(first), contents(messages.getMessageListByFrom("li", 1, 30, 0)));
		// Page 2 of size 30 over 35 rows holds the remaining five: m4 down to m0.
		assertEquals("m4 m3 m2 m1 m0", contents(messages.getMessageListByFrom("li", 2, 30, 0)));
		// two messages arrived while the chat was open: the next page starts two further back
		assertEquals("m2 m1 m0", contents(messages.getMessageListByFrom("li", 2, 30, 2)));

		// a sent message is found again by the id selectLastInsertId gives right after saving it
		id = save("li", "sent", 40);
		assertEquals(id, messages.selectLastInsertId());
		messages.updateMsgStatus((int) id, 2);
		// The new message has minute 40, later than all 35 others, so it heads page 1.
		IMMessage sent = messages.getMessageListByFrom("li", 1, 30, 0).get(0);
		assertEquals("sent", sent.getContent());
		assertEquals(id, sent.getMessage_id());
		assertEquals(2, sent.getMsg_status());
	}

	@Test
	public void recentContactsCarryLastMessageAndUnreadCount() {
		save("li", "hello", 1);
		save("li", "bye", 3);
		save("wang", "hi", 5);
		notice("li", 1);
		notice("li", 1);
		notice("wang", 0);
		List<ChartHisBean> recent = messages.getRecentContactsWithLastMsg();
		// Contacts are ordered by their newest message: the other sender's minute 5 is later than
		// minute 3, so it comes first, and its status-0 notice adds nothing to its sum.
		assertEquals(2, recent.size());
		assertEquals("wang", recent.get(0).getFrom());
		assertEquals(0, recent.get(0).getNoticeSum());
		ChartHisBean li = recent.get(1);
		// The summary holds the contact's newest message and its time (minute 3), the fromname as
		// the helper built it, and 2 for the two status-1 notices.
		assertEquals("li bye liname 2024-05-01 10:03:00 000 2",
				li.getFrom() + " " + li.getContent() + " " + li.getName() + " " + li.getNoticeTime() + " " + li.getNoticeSum());

		notices.updateStatusByFrom("li", 0); // the chat with li was opened
		assertEquals(0, messages.getRecentContactsWithLastMsg().get(1).getNoticeSum());

		notice("li", 1);
		// An unread notice is added just before the delete, to show that deleting the history
		// removes the notices too.
		messages.delChatHisWithSb("li");
		recent = messages.getRecentContactsWithLastMsg();
		assertEquals(1, recent.size());
		assertEquals("wang", recent.get(0).getFrom());
		// With the history gone, even page 1 is empty.
		assertEquals(0, messages.getMessageListByFrom("li", 1, 30, 0).size());
		save("li", "again", 7); // li's unread notices went with the history
		assertEquals(0, messages.getRecentContactsWithLastMsg().get(0).getNoticeSum());
	}
}
