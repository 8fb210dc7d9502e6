/*
 * Holds the eight strings PrintData prints on a receipt; CustName appears twice, beside its label
 * and under the signature line.
 */
package com.qualavio.support;

public class PrnReceipt {
    public String MerchantName;
    public String CardNumber;
    public String TxnNo;
    public String CollectionDate;
    public String BillNo;
    public String Amount;
    public String CustName;
    public String Copy;
}
