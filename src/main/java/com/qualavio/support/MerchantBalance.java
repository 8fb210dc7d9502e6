/*
 * Plain holder of two amounts kept as text, each defaulting to "0.0".
 */
package com.qualavio.support;

/**
 * The merchant's balance and last transaction amount, as the login reply and push messages give
 * them.
 */
public class MerchantBalance
{
    public String Balance = "0.0";
    public String LastAmount = "0.0";
}
