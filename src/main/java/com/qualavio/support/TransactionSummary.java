/*
 * Public fields only: an int count beside a date and two money values stored as strings.
 */
package com.qualavio.support;

public class TransactionSummary
{
    public int TraCount;
    public String TraDate;
    public String Amount;
    public String Total;
}
