/*
 * Plain data holder for one fundtransferreport row. Amount starts at "0" instead of empty, so an
 * item that has no amount still holds number text.
 */
package com.qualavio.support;

/**
 * One payment request of the fund transfer report. The server's keys are copied only when
 * present, so the defaults are values that FundTransferReportAdapter can show.
 */
public class FundTransferItem
{
    public long RequestId;
    public String RequestType = "";
    public String Name = "";
    public String Number = "";
    public String Date = "";
    public String Amount = "0";
    public String ProcessDate = "";
    public String Status = "";
    public String Reason = "";
}
