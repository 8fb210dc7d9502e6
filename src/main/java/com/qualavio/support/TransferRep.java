/*
 * Public fields only: a long identifier plus a name and a mobile number kept as strings.
 */
package com.qualavio.support;

public class TransferRep
{
    public long RepId;
    public String RepName;
    public String RepMobile;
}
