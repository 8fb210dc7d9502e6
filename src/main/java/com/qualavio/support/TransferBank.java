/*
 * Public fields only: the two identifiers are long and every other value, the account number
 * included, is a String.
 */
package com.qualavio.support;

public class TransferBank
{
    public long AccountId;
    public String Bank;
    public String Branch;
    public long BankId;
    public String AccountHolder;
    public String AccountNo;
    public String KYCNumber;
}
