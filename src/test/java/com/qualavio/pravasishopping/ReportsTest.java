/*
 * Tests the date-range report screens: the transaction summary and detailed reports, the account
 * statement and the fund transfer report. Each is opened from its home screen with fromdate and
 * todate extras in dd-MM-yyyy form. A home screen checks the range and starts its report, which
 * downloads in the background and then fills its ListView. Rows are read through the adapter's
 * getView. Tests without signIn end either at a refusal on the screen or at the server's session
 * check.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The date screens download through the stand-in, store the rows and open their report, which
 * hands the range back on Back.
 */
public class ReportsTest extends AppTest {

    /**
     * Builds an intent that names the given screen and carries the range extras that the home and
     * report screens read.
     */
    private static Intent range(Class<?> screen, String from, String to) {
        return new Intent().setClassName("com.qualavio.pravasishopping", screen.getName()).putExtra("fromdate", from).putExtra("todate", to);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A view that is not VISIBLE counts as the empty string, so an assertion cannot tell a
        // hidden view from an empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static ListView listed(ListView list) throws InterruptedException {
        // The download finishes in the background, so the adapter is set only later, and this
        // polls until it is.
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void summaryReportGroupsTheDaysOfTheRange() throws Exception {
        signIn();
        TransactionReportHome home = Robolectric.buildActivity(TransactionReportHome.class, range(TransactionReportHome.class, "01-12-2026", "03-12-2026")).setup().get();
        home.btnSummary.performClick();
        Intent summary = nextStarted(home);
        TransactionSummary report = Robolectric.buildActivity(TransactionSummary.class, summary).setup().get();
        ListView list = listed(report.listView);

        // Only days with sales get a row: one sale of 450.00 on the first day and two sales
        // totalling 1,500.00 on the third. The range total of 1,950.00 shows only on the last row.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View last = list.getAdapter().getView(1, null, list);
        assertEquals("01-12-2026 1 Transaction \u20B9 450.00", text(first, R.id.tvDate) + " " + text(first, R.id.tvCount) + " " + text(first, R.id.tvAmount));
        assertEquals("", text(first, R.id.tvTotal));
        assertEquals("2 Transactions \u20B9 1,500.00", text(last, R.id.tvCount) + " " + text(last, R.id.tvAmount));
        assertEquals("Total : \u20B9 1,950.00", text(last, R.id.tvTotal));
    }

    @Test
    public void leavingTheSummaryWhileItDownloadsDropsTheDownloadAndItsDialog() throws Exception {
        signIn();
        List<Runnable> held = new ArrayList<>();
        // Background work is queued in held instead of being run, so the screen can be closed
        // while its download is still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<TransactionSummary> screen = Robolectric.buildActivity(TransactionSummary.class, range(TransactionSummary.class, "01-12-2026", "03-12-2026")).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // Running the held work and idling the main looper after destroy shows that the late
        // result is dropped, because the adapter stays null.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().listView.getAdapter());
    }

    @Test
    public void detailedReportListsEachSaleWithDayAndGrandTotals() throws Exception {
        signIn();
        TransactionReportHome home = Robolectric.buildActivity(TransactionReportHome.class, range(TransactionReportHome.class, "01-12-2026", "03-12-2026")).setup().get();
        home.btnDetailed.performClick();
        Intent detailed = nextStarted(home);
        assertEquals(DetailedTransaction.class.getName(), detailed.getComponent().getClassName());
        DetailedTransaction report = Robolectric.buildActivity(DetailedTransaction.class, detailed).setup().get();
        assertEquals("Detailed Report", report.getSupportActionBar().getTitle());
        ListView list = listed(report.listView);

        // Each sale gets one row. A day's date shows on its first sale, its day total on its last
        // sale, and the grand total only on the final row, so the two sales on 03-12-2026 split
        // the title and the total between them.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("01-12-2026|5001|Bill # B-101|\u20B9 450.00|Total : \u20B9 450.00|", text(first, R.id.tvTitle) + "|" + text(first, R.id.tvTransactionId) + "|"
                + text(first, R.id.tvBillNo) + "|" + text(first, R.id.tvAmount) + "|" + text(first, R.id.tvTotal) + "|" + text(first, R.id.tvGrandTotal));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("03-12-2026|", text(second, R.id.tvTitle) + "|" + text(second, R.id.tvTotal));
        View last = list.getAdapter().getView(2, null, list);
        assertEquals("|Total : \u20B9 1,500.00|Grand Total : \u20B9 1,950.00", text(last, R.id.tvTitle) + "|" + text(last, R.id.tvTotal) + "|" + text(last, R.id.tvGrandTotal));

        // Back starts TransactionReportHome with the range, so the home screen comes back holding
        // the same dates.
        report.onBackPressed();
        Intent back = shadowOf(report).getNextStartedActivity();
        assertEquals(TransactionReportHome.class.getName(), back.getComponent().getClassName());
        assertEquals("01-12-2026", back.getStringExtra("fromdate"));
    }

    @Test
    public void fromDateAfterToDateIsRefused() throws Exception {
        TransactionReportHome home = Robolectric.buildActivity(TransactionReportHome.class, range(TransactionReportHome.class, "03-12-2026", "01-12-2026")).setup().get();
        home.btnSummary.performClick();
        // There is no signIn here, because the order of the dates is checked on the screen before
        // any request.
        assertEquals("From date should not be after to date", snack(home));
    }

    @Test
    public void accountStatementShowsBalancesAndDebitsAndCredits() throws Exception {
        signIn();
        AccountStatementHome home = Robolectric.buildActivity(AccountStatementHome.class, range(AccountStatementHome.class, "01-12-2026", "03-12-2026")).setup().get();
        home.btnShow.performClick();
        AccountStatement statement = Robolectric.buildActivity(AccountStatement.class, nextStarted(home)).setup().get();

        assertEquals("From 01-12-2026 to 03-12-2026", statement.tvTitle.getText().toString());
        assertEquals("Opening Balance : 29,850.00", statement.tvOpBal.getText().toString());
        assertEquals("Current Balance : 25,000.00", statement.tvCurrentBal.getText().toString());
        assertEquals(View.GONE, statement.tvNoRecords.getVisibility());
        ListView list = statement.listView;
        assertEquals(3, list.getAdapter().getCount());
        View debit = list.getAdapter().getView(0, null, list);
        // A debit reads Dr. in red with no card number, and its balance of 24,850.00 is the
        // 29,850.00 opening balance less 5,000.00.
        assertEquals("5,000.00 Dr.||24,850.00|01-12-2026", text(debit, R.id.tvAmount) + "|" + text(debit, R.id.tvCardNo) + "|" + text(debit, R.id.tvBalance) + "|" + text(debit, R.id.tvDate));
        assertEquals(ContextCompat.getColor(app, R.color.Red), ((TextView) debit.findViewById(R.id.tvAmount)).getCurrentTextColor());
        View credit = list.getAdapter().getView(1, null, list);
        // A credit reads Cr. in the title colour, with all but the card's last four digits masked.
        assertEquals("450.00 Cr.|Card # XXXX XXXX 4567|Sale", text(credit, R.id.tvAmount) + "|" + text(credit, R.id.tvCardNo) + "|" + text(credit, R.id.tvDescription));
        assertEquals(ContextCompat.getColor(app, R.color.title), ((TextView) credit.findViewById(R.id.tvAmount)).getCurrentTextColor());
    }

    @Test
    public void rangeOverThirtyDaysIsRefused() throws Exception {
        // 01-11-2026 to 01-12-2026 is 30 days apart, or 31 counting both ends, and the screen
        // already refuses it.
        AccountStatementHome home = Robolectric.buildActivity(AccountStatementHome.class, range(AccountStatementHome.class, "01-11-2026", "01-12-2026")).setup().get();
        home.btnShow.performClick();
        assertEquals("Report should not be for more than 30 days", snack(home));
    }

    @Test
    public void withTheStandInDownTheStatementSaysNoConnection() throws Exception {
        signIn();
        // With the server stopped the connection fails, and the screen reports no internet instead
        // of a server message.
        server.stop();
        AccountStatementHome home = Robolectric.buildActivity(AccountStatementHome.class).setup().get();
        home.btnShow.performClick();
        assertEquals("No internet connection", snack(home));
    }

    @Test
    public void fundTransferReportListsRequestsAndHandsTheRangeBack() throws Exception {
        signIn();
        TransferReportHome home = Robolectric.buildActivity(TransferReportHome.class, range(TransferReportHome.class, "01-12-2026", "05-12-2026")).setup().get();
        home.btnShow.performClick();
        FundTransferReport report = Robolectric.buildActivity(FundTransferReport.class, nextStarted(home)).setup().get();

        assertEquals("From 01-12-2026 to 05-12-2026", report.tvTitle.getText().toString());
        assertEquals(View.GONE, report.tvNoRecords.getVisibility());
        ListView list = report.listView;
        assertEquals(2, list.getAdapter().getCount());
        View processed = list.getAdapter().getView(0, null, list);
        assertEquals("Meera Nair|\u20B9 800.00|02-12-2026|Processed|03-12-2026", text(processed, R.id.tvName) + "|" + text(processed, R.id.tvAmount) + "|"
                + text(processed, R.id.tvDate) + "|" + text(processed, R.id.tvStatus) + "|" + text(processed, R.id.tvProcessDate));
        // A processed request hides its reason as INVISIBLE, which keeps its space in the layout,
        // while a pending request shows its status in red.
        assertEquals(View.INVISIBLE, processed.findViewById(R.id.tvReason).getVisibility());
        View pending = list.getAdapter().getView(1, null, list);
        assertEquals(ContextCompat.getColor(app, R.color.Red), ((TextView) pending.findViewById(R.id.tvStatus)).getCurrentTextColor());

        // As in the detailed report, Back starts the home screen with the range, and here the
        // todate is the one checked.
        report.onBackPressed();
        Intent back = shadowOf(report).getNextStartedActivity();
        assertEquals(TransferReportHome.class.getName(), back.getComponent().getClassName());
        assertEquals("05-12-2026", back.getStringExtra("todate"));
    }

    @Test
    public void unknownSessionGetsTheServersMessage() throws Exception {
        // There is no signIn, so the request's token matches no merchant and the server answers
        // with its session message.
        TransferReportHome home = Robolectric.buildActivity(TransferReportHome.class).setup().get();
        home.btnShow.performClick();
        assertEquals("Invalid or expired session, please login again", snack(home));
    }
}
