/*
 * Maps one DynamoDB item to Java for the DynamoDBMapper that CloudSync uses: the annotations on
 * the getters give each attribute's stored name and the table and index keys, and the setters let
 * the mapper fill rows it loads or unmarshals from query results. CloudSync.saveRecord builds a
 * fresh row with only id, user, type, content and sync time set. Its patch and account methods
 * instead load the whole row, change a few fields or the JSON, restamp syncAt and save it back.
 */
package com.elnovel.invoice.aws.DynamoDB.table;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * One row of the cloud table. Every synced thing is a row: data type "0" the user's settings (its
 * data id is the e-mail, so a user is found by e-mail), "1" invoice, "2" item, "3" client, "4" history,
 * "5" tax, "6" payment, "7" category, with the thing's JSON in content info (see SyncHelper). A row
 * is keyed by its data id and its user id, so equal ids of two accounts (the default categories) are
 * two rows. The index newestData-index finds a user's rows changed since a time (sync at: GMT ISO text).
 */
@DynamoDBTable(tableName = "InvoiceProElnovel")
public class InvoiceTable {

    /**
     * The hash key; for records written by CloudSync.saveRecord it is the record's own id, such as
     * an item's or a tax's id.
     */
    private String dataID;
    /**
     * Both the table's range key and the index's hash key, so CloudSync.loadRow needs the current
     * MyApplication.userId to find a row by its id.
     */
    private String userID;
    /**
     * Set through AppUtils.formatIsoDateGmt on each save by CloudSync; CloudSync.stamp keeps the
     * old value when that formatting gives null.
     */
    private String syncAt;
    /**
     * Kept as text because CloudSync.query filters on it with a string equality, so a row must
     * hold "1", not a number, to match type "1".
     */
    private String dataType;
    /**
     * The record's JSON; CloudSync.patchRow reads a null here as "{}" and writes the whole object
     * back as one string.
     */
    private String contentInfo;
    private String email;
    private String password;
    private String companyInfo;
    private String currency;
    private String customLabels;
    private String designInfo;
    private String discountInfo;
    private String numberInfo;
    private String paymentInfo;
    private String taxInfo;
    private String setup_state;
    /**
     * On invoice rows CloudSync.uploadReminder stores the next reminder date here.
     */
    private String data_attribute0;
    /**
     * On invoice rows it holds the notification history; on the settings row
     * CloudSync.updateOtherCompanies stores the list of other companies here.
     */
    private String data_attribute1;
    private String data_attribute2;
    private String data_attribute3;
    private String data_attribute4;
    private String menuSort;

    /**
     * The mapper takes keys and names from these getter annotations, not from the field names, so
     * changing an attributeName changes which stored attribute is read and written.
     */
    @DynamoDBHashKey(attributeName = "data_id")
    public String getDataID() {
        return dataID;
    }

    public void setDataID(String dataID) {
        this.dataID = dataID;
    }

    /**
     * The index name here must match CloudSync.INDEX, which the account lookups and hasInvoices
     * query by this attribute.
     */
    @DynamoDBRangeKey(attributeName = "data_user_id")
    @DynamoDBIndexHashKey(globalSecondaryIndexName = "newestData-index", attributeName = "data_user_id")
    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * Only a key of the index, not of the table, so saving the same id and user with a new sync
     * time overwrites the one row.
     */
    @DynamoDBIndexRangeKey(globalSecondaryIndexName = "newestData-index", attributeName = "data_syncAt")
    public String getSyncAt() {
        return syncAt;
    }

    public void setSyncAt(String syncAt) {
        this.syncAt = syncAt;
    }

    /**
     * The name "data_type" is the one CloudSync.query puts in its filter, so both must stay the
     * same.
     */
    @DynamoDBAttribute(attributeName = "data_type")
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @DynamoDBAttribute(attributeName = "content_info")
    public String getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(String contentInfo) {
        this.contentInfo = contentInfo;
    }

    @DynamoDBAttribute(attributeName = "data_user_email")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @DynamoDBAttribute(attributeName = "data_user_password")
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @DynamoDBAttribute(attributeName = "data_company_info")
    public String getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(String companyInfo) {
        this.companyInfo = companyInfo;
    }

    @DynamoDBAttribute(attributeName = "data_currency")
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @DynamoDBAttribute(attributeName = "data_custom_labels")
    public String getCustomLabels() {
        return customLabels;
    }

    public void setCustomLabels(String customLabels) {
        this.customLabels = customLabels;
    }

    @DynamoDBAttribute(attributeName = "data_design_info")
    public String getDesignInfo() {
        return designInfo;
    }

    public void setDesignInfo(String designInfo) {
        this.designInfo = designInfo;
    }

    @DynamoDBAttribute(attributeName = "data_discount_info")
    public String getDiscountInfo() {
        return discountInfo;
    }

    public void setDiscountInfo(String discountInfo) {
        this.discountInfo = discountInfo;
    }

    @DynamoDBAttribute(attributeName = "data_number_info")
    public String getNumberInfo() {
        return numberInfo;
    }

    public void setNumberInfo(String numberInfo) {
        this.numberInfo = numberInfo;
    }

    @DynamoDBAttribute(attributeName = "data_payment_info")
    public String getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    @DynamoDBAttribute(attributeName = "data_tax_info")
    public String getTaxInfo() {
        return taxInfo;
    }

    public void setTaxInfo(String taxInfo) {
        this.taxInfo = taxInfo;
    }

    /**
     * Unlike the other attributes, its stored name has no "data_" prefix.
     */
    @DynamoDBAttribute(attributeName = "setup_state")
    public String getSetup_state() {
        return setup_state;
    }

    public void setSetup_state(String setup_state) {
        this.setup_state = setup_state;
    }

    @DynamoDBAttribute(attributeName = "data_attribute0")
    public String getData_attribute0() {
        return data_attribute0;
    }

    public void setData_attribute0(String data_attribute0) {
        this.data_attribute0 = data_attribute0;
    }

    @DynamoDBAttribute(attributeName = "data_attribute1")
    public String getData_attribute1() {
        return data_attribute1;
    }

    public void setData_attribute1(String data_attribute1) {
        this.data_attribute1 = data_attribute1;
    }

    @DynamoDBAttribute(attributeName = "data_attribute2")
    public String getData_attribute2() {
        return data_attribute2;
    }

    public void setData_attribute2(String data_attribute2) {
        this.data_attribute2 = data_attribute2;
    }

    @DynamoDBAttribute(attributeName = "data_attribute3")
    public String getData_attribute3() {
        return data_attribute3;
    }

    public void setData_attribute3(String data_attribute3) {
        this.data_attribute3 = data_attribute3;
    }

    @DynamoDBAttribute(attributeName = "data_attribute4")
    public String getData_attribute4() {
        return data_attribute4;
    }

    public void setData_attribute4(String data_attribute4) {
        this.data_attribute4 = data_attribute4;
    }

    @DynamoDBAttribute(attributeName = "data_menu_sort")
    public String getMenuSort() {
        return menuSort;
    }

    public void setMenuSort(String menuSort) {
        this.menuSort = menuSort;
    }
}
