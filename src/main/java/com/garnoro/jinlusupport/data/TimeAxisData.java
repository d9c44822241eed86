/*
 * Holds one timeline entry as two free-form strings with no parsing or validation.
 */
package com.garnoro.jinlusupport.data;

/**
 * 时间轴条目
 */
public class TimeAxisData {
	private String content;
	private String time;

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
}
