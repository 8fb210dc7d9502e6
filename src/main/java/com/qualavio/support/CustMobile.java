/*
 * Plain data holder for one row of the custmobile table.
 */
package com.qualavio.support;

/**
 * A mobile number registered to a card.
 */
public class CustMobile
{
    public int CardId;
    public int MobId;
    public String MobNo;
}
