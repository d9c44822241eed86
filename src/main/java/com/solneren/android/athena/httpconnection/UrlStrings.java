/*
 * Collects relative request paths as constants, one per server endpoint. They have no host and no
 * leading slash, so they must be joined to a base address before use. Fourteen sit under the
 * manageraccount prefix; only getAllInvest and getAllInvestYield sit under credit.
 */
package com.solneren.android.athena.httpconnection;

public class UrlStrings {
    public static final String login = "manageraccount/login";
    public static final String getCustomers = "manageraccount/getCustomersByType";
    public static final String validateAccount = "manageraccount/validateAccount";
    public static final String relevanceCustomer = "manageraccount/relevanceCustomer";
    public static final String creditList = "manageraccount/creditList";
    public static final String getRemindInfos = "manageraccount/getRemindInfos";
    public static final String cancelLogin= "manageraccount/cancelLogin";
    public static final String getCustomerAsset = "manageraccount/getCustomerAsset";
    public static final String getAllInvest = "credit/getAllInvest";
    public static final String getPhoneCode = "manageraccount/getPhoneCode";
    public static final String confirm = "manageraccount/confirm";
    public static final String birthList = "manageraccount/birthList";
    public static final String changeUserPassword = "manageraccount/changeUserPassword";
    /**
     * The field name and its path differ: getUserNumInfos points at the getCustomerCount endpoint.
     */
    public static final String getUserNumInfos = "manageraccount/getCustomerCount";
    public static final String getAllInvestYield = "credit/getAllInvestYield";
    public static final String getNewVersion = "manageraccount/getNewVersion";
}
