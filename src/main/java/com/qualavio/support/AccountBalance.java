/*
 * Carries the two balances together; both fields stay null until set.
 */
package com.qualavio.support;

/**
 * Opening and closing balance of the merchant's account statement, kept as numeric strings.
 */
public class AccountBalance
{
    public String OpBal;
    public String CloseBal;
}
