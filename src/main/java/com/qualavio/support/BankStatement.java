/*
 * A plain holder for one statement line, with public fields that the reader of the server reply
 * fills.
 */
package com.qualavio.support;

/**
 * One line of the account statement. The server's keys are copied only when present, so the
 * defaults are values that AccountTransactionAdapter can show: "0" amounts and card "0" (no card).
 */
public class BankStatement
{
    public long TraId;
    public String CardNo = "0";
    /**
     * Blank strings, not null, so missing dates, bill numbers and descriptions show as empty text.
     */
    public String TraDate = "";
    public String TraTime = "";
    public String TraAmount = "0";
    public String TraBillNo = "";
    public String TraBalance = "0";
    public String TraDesc = "";
}
