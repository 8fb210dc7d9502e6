/*
 * Robolectric tests that call DatabaseFunction directly on the app's SQLite schema. They check the
 * derived values the screens display: per-day and grand totals, the ordering and prefix search of
 * cancellable transactions, the per-card replacement of mobiles, the append-only transfer tables,
 * and the account balance, where the latest row wins.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;

import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.AccountBalance;
import com.qualavio.support.CustMobile;
import com.qualavio.support.TransactionDetail;
import com.qualavio.support.TransactionSummary;
import com.qualavio.support.TransferRep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules of DatabaseFunction that the screens rest on, over the app's own schema.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseFunctionTest {

    /**
     * Each argument is "id date amount card" separated by single spaces, for example "1 A 10 c";
     * all other fields keep their defaults.
     */
    private static void storeTransactions(String... idDateAmountCard) {
        List<TransactionDetail> list = new ArrayList<>();
        for (String row : idDateAmountCard) {
            String[] f = row.split(" ");
            TransactionDetail td = new TransactionDetail();
            td.TraId = f[0];
            td.TraDate = f[1];
            td.Amount = f[2];
            td.CardNo = f[3];
            list.add(td);
        }
        DatabaseFunction.insertTransactionReport(list);
    }

    /**
     * Joins the ids with spaces so that an order can be compared as one string.
     */
    private static String ids(List<TransactionDetail> list) {
        StringBuilder sb = new StringBuilder();
        for (TransactionDetail td : list) {
            sb.append(td.TraId).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void detailedTransactionsCarryDayTotalsAndTheGrandTotal() {
        storeTransactions("1 A 10 c", "2 A 5 c", "3 B 7 c");
        List<TransactionDetail> rows = DatabaseFunction.getDetailedTransactions();
        // Worked example: day A holds 10 and 5, and day B holds 7. The first row of each day
        // carries that day's Title. The last row of each day carries the day Total, 15.0 for A.
        // The very last row also carries the GrandTotal, 22.0. All other cells stay empty.
        assertEquals("A||", rows.get(0).Title + "|" + rows.get(0).Total + "|" + rows.get(0).GrandTotal);
        assertEquals("|15.0|", rows.get(1).Title + "|" + rows.get(1).Total + "|" + rows.get(1).GrandTotal);
        assertEquals("B|7.0|22.0", rows.get(2).Title + "|" + rows.get(2).Total + "|" + rows.get(2).GrandTotal);

        List<TransactionSummary> days = DatabaseFunction.getDetailedTransactionSummary();
        // The summary keeps each day's Amount as plain text, 15 rather than 15.0. It places the
        // grand total 22.0 only on the last day.
        assertEquals("A 2 15 ", days.get(0).TraDate + " " + days.get(0).TraCount + " " + days.get(0).Amount + " " + days.get(0).Total);
        assertEquals("B 1 7 22.0", days.get(1).TraDate + " " + days.get(1).TraCount + " " + days.get(1).Amount + " " + days.get(1).Total);
    }

    @Test
    public void transactionsForCancelSortNumericallyAndSearchByPrefix() {
        storeTransactions("9 A 120 608001", "10 A 12 508001", "123 A 50 708001", "45 A 9 112233");
        // Sorted by id as numbers, descending: 123, 45, 10, 9. Sorting as text would have put 9
        // first.
        assertEquals("123 45 10 9", ids(DatabaseFunction.getTransactionForCancel()));
        // the search matches a prefix of the id, amount or card, and sorts the ids as text
        assertEquals("9 123 10", ids(DatabaseFunction.getTransactionForCancel("12")));
        // Only card 508001 begins with "508"; no id or amount does.
        assertEquals("10", ids(DatabaseFunction.getTransactionForCancel("508")));
    }

    @Test
    public void customerMobilesAreReplacedOnlyForTheGivenCard() {
        CustMobile first = new CustMobile();
        first.CardId = 1;
        first.MobNo = "111";
        CustMobile second = new CustMobile();
        second.CardId = 2;
        second.MobNo = "222";
        // Card 2's mobile is stored even though the call names card 1. The id passed in decides
        // only which rows are deleted before the list is inserted.
        DatabaseFunction.insertCustomerMobile(1, Arrays.asList(first, second));
        DatabaseFunction.insertCustomerMobile(1, Collections.singletonList(first));
        // Without the delete for card 1, the second call would have left card 1 with two rows
        // here.
        assertEquals(1, DatabaseFunction.getCustomerMobileCount(1));
        assertEquals(1, DatabaseFunction.getCustomerMobileCount(2));
    }

    @Test
    public void transferTablesAppendUntilCleared() {
        TransferRep rep = new TransferRep();
        rep.RepName = "Suresh";
        DatabaseFunction.insertTransferRep(Collections.singletonList(rep));
        // Inserting the same rep twice gives two rows, because the table has no key to merge on.
        DatabaseFunction.insertTransferRep(Collections.singletonList(rep));
        assertEquals(2, DatabaseFunction.getTraReps().size());
        DatabaseFunction.clearTransferTables();
        assertEquals(0, DatabaseFunction.getTraReps().size());
    }

    @Test
    public void accountBalanceDefaultsToZeroAndTheLastStoredWins() {
        // With no row stored, both balances read "0.0".
        assertEquals("0.0 0.0", DatabaseFunction.getAccountBalance().OpBal + " " + DatabaseFunction.getAccountBalance().CloseBal);
        AccountBalance ab = new AccountBalance();
        ab.OpBal = "10";
        ab.CloseBal = "20";
        DatabaseFunction.setAccountBalance(ab);
        // Changing the object after the first store does not alter the stored row. The second
        // store adds a row, and the getter must return the later one: 30 and 20.
        ab.OpBal = "30";
        DatabaseFunction.setAccountBalance(ab);
        assertEquals("30 20", DatabaseFunction.getAccountBalance().OpBal + " " + DatabaseFunction.getAccountBalance().CloseBal);
    }
}
