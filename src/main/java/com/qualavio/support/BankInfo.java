/*
 * A plain holder for one bank; BankId starts at 0 and the strings stay null until filled.
 */
package com.qualavio.support;

/**
 * A bank with its place and contact number, as stored in bankslist.
 */
public class BankInfo
{
    public int BankId;
    public String BankName;
    public String BankPlace;
    public String ContactNo;
}
