/*
 * Mutable holder for one customer record. Every text field, including type and isMember, is kept
 * as the given string with no conversion or validation.
 */
package com.solneren.android.athena.data;

/**
 * 客户信息：客户列表（manageraccount/getCustomersByType）的一项，文字项按后台所给原样保存。
 */
public class CustomerInfoData {
	/**
	 * id and manager are longs that default to 0 when their setters never run, while every string
	 * field stays null.
	 */
	private long id;	//客户ID
	private String name;	//姓名
	private String mobile;	//手机号，也是聊天账号
	private String idNum;	//证件号码
	private String idType;	//证件类别
	private String crSex;	//性别
	private String email;	//邮箱
	private String arProvince;	//省份
	private String arCity;	//城市
	private String arCounty;	//区县
	private String arAddrDetail;	//地址
	private String isMember;	//是否注册
	private String state;	//客户状态
	private String type;	//类型：1 普通客户，2 深度客户
	private long manager;	//业务经理ID

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getIdNum() {
		return idNum;
	}

	public void setIdNum(String idNum) {
		this.idNum = idNum;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public void setCrSex(String crSex) {
		this.crSex = crSex;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setArProvince(String arProvince) {
		this.arProvince = arProvince;
	}

	public void setArCity(String arCity) {
		this.arCity = arCity;
	}

	public void setArCounty(String arCounty) {
		this.arCounty = arCounty;
	}

	public void setArAddrDetail(String arAddrDetail) {
		this.arAddrDetail = arAddrDetail;
	}

	public void setIsMember(String isMember) {
		this.isMember = isMember;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setManager(long manager) {
		this.manager = manager;
	}
}
