/*
 * Tree node for one region level; children starts as an empty list, so it is never null, and
 * getChildren returns that same list for callers to add to.
 */
package com.garnoro.jinlusupport.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 省、市、区县；下一级在 children 中
 */
public class CityData {
	private String cityId;
	private String cityName;
	private List<CityData> children = new ArrayList<CityData>();

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public List<CityData> getChildren() {
		return children;
	}
}
