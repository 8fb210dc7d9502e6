/*
 * Public fields only, with no logic; amounts, dates and times are all kept as text, so arithmetic
 * or sorting on them needs parsing first.
 */
package com.qualavio.support;

public class TransactionDetail
{
    public String TraId;
    public String CardNo;
    public String Amount;
    public String Title;
    public String BillNo;
    public String TraDate;
    public String TraTime;
    public String CancelledTime;
    public String GrandTotal;
    public String Total;
}
