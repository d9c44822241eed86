/*
 * Callback contract for commerce replies: city, bank card and time-axis lists arrive as typed
 * lists, and other outcomes arrive through applyResponse as a result code, text and response type.
 */
package com.garnoro.jinlusupport.chat.interfaces;

import com.garnoro.jinlusupport.data.BankCardData;
import com.garnoro.jinlusupport.data.CityData;
import com.garnoro.jinlusupport.data.TimeAxisData;

import java.util.List;

public interface NormalResponseListenerInterface {
	
	public void receivedCityList(List<CityData> city_list);
	public void receivedBankCardList(List<BankCardData> bank_list);
	public void receivedTimeAxis(List<TimeAxisData> time_list);
	public void applyResponse(int result, String comment, int responseType);
	
}
