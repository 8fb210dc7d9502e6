/*
 * Plain holder for one pendingtransfer row. Unlike FundTransferItem, its strings start out null.
 */
package com.qualavio.support;

/**
 * A payment request that is still pending and can be cancelled.
 */
public class PendingTransaction
{
    public int RequestId;
    public String RequestType;
    public String Name;
    public String Number;
    public String RequestDate;
    public String Amount;
}
