/*
 * Caches server data in a local SQLite database and reads it back as support objects, using the
 * handle from GlobalClass.getOpenDatabase() on every call. Most writers first delete their table's
 * rows and then insert the given list, so each call replaces that table's contents.
 * insertTransferBank and insertTransferRep only append, so their rows pile up unless
 * clearTransferTables runs first. Readers step a cursor from the first row until past the last,
 * copy columns into new objects, and print and swallow most errors, returning whatever they built
 * before the failure. The transactionreport table feeds the cancel lists, the per-day detail with
 * running totals, and the per-day summary.
 */
package com.qualavio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.qualavio.support.AccountBalance;
import com.qualavio.support.BankInfo;
import com.qualavio.support.BankStatement;
import com.qualavio.support.CustMobile;
import com.qualavio.support.FundTransferItem;
import com.qualavio.support.GlobalClass;
import com.qualavio.support.MerchantBalance;
import com.qualavio.support.PendingTransaction;
import com.qualavio.support.TransactionDetail;
import com.qualavio.support.TransactionSummary;
import com.qualavio.support.TransferBank;
import com.qualavio.support.TransferRep;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so the methods share no state beyond the database itself.
 */
public class DatabaseFunction {


	/**
	 * The delete and insert are separate statements, so after a normal call the table holds just
	 * this one row. SQLiteDatabase.insert reports failure by returning -1 rather than throwing,
	 * and the delete is not undone in that case.
	 */
	public static void updateMerchantBalance(MerchantBalance mb) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			db.execSQL("delete from merchantbalance");
			ContentValues cv=new ContentValues();
			cv.put("balance", mb.Balance);
			cv.put("lastamount", mb.LastAmount);
			db.insert("merchantbalance", null, cv);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}	

	/**
	 * Every row is visited and each one overwrites the fields, so the last row wins. With an empty
	 * table the fields keep MerchantBalance's defaults. An exception mid-loop skips close().
	 */
	public static MerchantBalance getMerchantBalance() {
		MerchantBalance mb=new MerchantBalance();
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			Cursor c=db.rawQuery("select * from merchantbalance",null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				mb.Balance=c.getString(c.getColumnIndex("balance"));
				mb.LastAmount=c.getString(c.getColumnIndex("lastamount"));
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return mb;
	}

	/**
	 * Only the rows for cardId are deleted, but each row's cardid comes from cm.CardId. An item
	 * whose CardId differs from cardId is filed under another card, and a later call for this card
	 * will not remove it. A null list throws NullPointerException, which the SQLException catch
	 * does not handle.
	 */
	public static void insertCustomerMobile(int cardId,List<CustMobile> lst) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			String query="delete from custmobile where cardid="+cardId;
			db.execSQL(query);
			for(CustMobile cm:lst){
				ContentValues cv=new ContentValues();
				cv.put("cardid", cm.CardId);
				cv.put("mobid", cm.MobId);
				cv.put("mobno", cm.MobNo);
				db.insert("custmobile", null, cv);
			}	
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * CardId is copied from the argument instead of the column; the where clause makes the two
	 * equal.
	 */
	public static List<CustMobile> getCustomerMobile(int cardId) {
		List<CustMobile> lst=new ArrayList<CustMobile>();
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			String query="select * from custmobile where cardid="+cardId;
			Cursor c=db.rawQuery(query, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				CustMobile cm=new CustMobile();
				cm.CardId=cardId;
				cm.MobId=c.getInt(c.getColumnIndex("mobid"));
				cm.MobNo=c.getString(c.getColumnIndex("mobno"));
				lst.add(cm);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}

	/**
	 * There is no try block here, so a database error reaches the caller. count(*) always yields
	 * exactly one row, so the loop runs once: three matching rows give 3, and none gives 0.
	 */
	public static int getCustomerMobileCount(int cardId) {
		int count=0;
		String query="select count(*) from custmobile where cardid="+cardId;
		Cursor c=GlobalClass.getOpenDatabase().rawQuery(query, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			count=c.getInt(0);
			c.moveToNext();
		}
		c.close();
		return count;
	}

	public static void clearCustMobile(int cardId) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			String query="delete from custmobile where cardid="+cardId;
			db.execSQL(query);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole report with lst. The canceltime column is filled from CancelledTime,
	 * which the getCancelledTransaction reader sorts on.
	 */
	public static void insertTransactionReport(List<TransactionDetail> lst) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			db.execSQL("delete from transactionreport");
			for(TransactionDetail td:lst){
				ContentValues cv=new ContentValues();
				cv.put("traid", td.TraId);
				cv.put("tradate", td.TraDate);
				cv.put("tratime", td.TraTime);
				cv.put("amount", td.Amount);
				cv.put("billno", td.BillNo);
				cv.put("cardno", td.CardNo);
				cv.put("canceltime", td.CancelledTime);
				db.insert("transactionreport", null, cv);
			}	
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	public static List<TransactionDetail> getTransactionForCancel() {
		List<TransactionDetail> lst=new ArrayList<TransactionDetail>();
		try{
			// The cast gives numeric order. Without it, text comparison would put "9" above "10"
			// in descending order.
			Cursor c=GlobalClass.getOpenDatabase().rawQuery("select * from transactionreport order by cast(traid as integer) desc",null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TransactionDetail td=new TransactionDetail();
				td.TraDate=c.getString(c.getColumnIndex("tradate"));
				td.TraId=c.getString(c.getColumnIndex("traid"));
				td.TraTime=c.getString(c.getColumnIndex("tratime"));
				td.Amount=c.getString(c.getColumnIndex("amount"));
				td.BillNo=c.getString(c.getColumnIndex("billno"));
				td.CardNo=c.getString(c.getColumnIndex("cardno"));
				// canceltime is not read here, so every row gets an empty CancelledTime.
				td.CancelledTime="";
				td.Title="";
				td.Total="";
				td.GrandTotal="";
				lst.add(td);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}

	public static List<TransactionDetail> getCancelledTransaction() {
		List<TransactionDetail> lst=new ArrayList<TransactionDetail>();
		try{
			// SQLite treats NULL as smaller than any value, so rows with no canceltime come last
			// in descending order. No rows are filtered out.
			Cursor c=GlobalClass.getOpenDatabase().rawQuery("select * from transactionreport order by canceltime desc",null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TransactionDetail td=new TransactionDetail();
				td.TraDate=c.getString(c.getColumnIndex("tradate"));
				td.TraId=c.getString(c.getColumnIndex("traid"));
				td.TraTime=c.getString(c.getColumnIndex("tratime"));
				td.Amount=c.getString(c.getColumnIndex("amount"));
				td.BillNo=c.getString(c.getColumnIndex("billno"));
				td.CardNo=c.getString(c.getColumnIndex("cardno"));
				td.CancelledTime=c.getString(c.getColumnIndex("canceltime"));
				td.Title="";
				td.Total="";
				td.GrandTotal="";
				lst.add(td);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}

	// Groups rows by date: the first row of a date carries the title, the last row of a date
	// carries that day's total, and the very last row also carries the grand total.
	public static List<TransactionDetail> getDetailedTransactions() {
		List<TransactionDetail> lst=new ArrayList<TransactionDetail>();
		Cursor c=null;
		try{
			// Only consecutive rows with the same date are merged. The query has no order by, so
			// groups follow the table's row order, and a date that reappears later starts a new
			// group. Example: dates A,A,B with amounts 10,20,5 give Title A on row 1 and B on row
			// 3, Total "30.0" on row 2, and Total "5.0" with GrandTotal "35.0" on row 3.
			c=GlobalClass.getOpenDatabase().rawQuery("select * from transactionreport",null);
			String title="";
			String lastTitle="";
			double total=0;
			int recCount=0;
			double gTotal=0;
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TransactionDetail td=new TransactionDetail();
				// title starts empty, so the first row always gets a title when its date is
				// non-empty.
				if(!title.equals(c.getString(c.getColumnIndex("tradate")))){
					td.Title=c.getString(c.getColumnIndex("tradate"));
					title=td.Title;
				}
				else{
					td.Title="";
				}
				td.TraDate=c.getString(c.getColumnIndex("tradate"));
				td.TraId=c.getString(c.getColumnIndex("traid"));
				td.TraTime=c.getString(c.getColumnIndex("tratime"));
				td.Amount=c.getString(c.getColumnIndex("amount"));
				td.BillNo=c.getString(c.getColumnIndex("billno"));
				td.CardNo=c.getString(c.getColumnIndex("cardno"));
				// lastTitle is empty only before the first row has been handled, so this branch
				// starts the first group.
				if(lastTitle.equals("")){
					td.Total="";
					// A null or non-numeric amount throws here. The catch then returns the rows
					// built so far, and the last of them has no total; the cursor is still closed.
					total+=Double.parseDouble(td.Amount);
					lastTitle=c.getString(c.getColumnIndex("tradate"));					
				}else{
					if(lastTitle.equals(c.getString(c.getColumnIndex("tradate")))){
						td.Total="";
						total+=Double.parseDouble(td.Amount);
					}
					else{
						lastTitle=c.getString(c.getColumnIndex("tradate"));
						// recCount equals lst.size() here, so recCount-1 is the previous row,
						// which closes the old date's group. total is then reset to the current
						// amount.
						lst.get(recCount-1).Total=String.valueOf(total);
						td.Total="";
						Log.i("total ", String.valueOf(total));
						total=Double.parseDouble(td.Amount);
					}
				}
				td.GrandTotal="";
				gTotal+=Double.parseDouble(td.Amount);
				recCount++;
				// recCount reaches getCount() only on the final row, which therefore carries both
				// its own group's total and the grand total.
				if(recCount==c.getCount()){
					td.Total=String.valueOf(total);
					td.GrandTotal=String.valueOf(gTotal);
				}
				lst.add(td);
				c.moveToNext();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c!=null) c.close();
		}
		return lst;
	}
	public static List<TransactionSummary> getDetailedTransactionSummary() {
		List<TransactionSummary> lst=new ArrayList<TransactionSummary>();
		Cursor c=null;
		try{
			// SQLite does the per-date count and sum, so each date appears once however its rows
			// are scattered. Example: groups summing 30 and 5 give Total "35.0" on the last row
			// only.
			c=GlobalClass.getOpenDatabase().rawQuery("select tradate,count(*) as cnt,sum(amount) as traamount from transactionreport group by tradate",null);
			double total=0;
			int reccount=0;
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TransactionSummary ts=new TransactionSummary();
				ts.TraDate=c.getString(c.getColumnIndex("tradate"));
				ts.Amount=c.getString(c.getColumnIndex("traamount"));
				ts.TraCount=c.getInt(c.getColumnIndex("cnt"));
				// A null or non-numeric sum throws here. The catch then returns the rows built so
				// far, and none of them carries a Total.
				total+=Double.parseDouble(ts.Amount);
				ts.Total="";
				reccount++;
				if(reccount==c.getCount()){
					ts.Total=String.valueOf(total);
				}
				lst.add(ts);
				c.moveToNext();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c!=null) c.close();
		}
		return lst;
	}

	/**
	 * Replaces the bank list. The same delete-then-insert pattern applies, including the uncaught
	 * NullPointerException for a null list.
	 */
	public static void insertBanks(List<BankInfo> lst) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			db.execSQL("delete from bankslist");
			for(BankInfo bi:lst){
				ContentValues cv=new ContentValues();
				cv.put("bankid", bi.BankId);
				cv.put("bankname", bi.BankName);
				cv.put("bankplace", bi.BankPlace);
				cv.put("contactno", bi.ContactNo);
				db.insert("bankslist", null, cv);
			}	
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads rows in table order with no sorting. An exception before close() leaves the cursor
	 * open.
	 */
	public static List<BankInfo> getBanks() {
		List<BankInfo> lst=new ArrayList<BankInfo>();
		try{
			Cursor c=GlobalClass.getOpenDatabase().rawQuery("select * from bankslist",null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				BankInfo bi=new BankInfo();
				bi.BankId=c.getInt(c.getColumnIndex("bankid"));
				bi.BankName=c.getString(c.getColumnIndex("bankname"));
				bi.BankPlace=c.getString(c.getColumnIndex("bankplace"));
				bi.ContactNo=c.getString(c.getColumnIndex("contactno"));
				lst.add(bi);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}

	public static List<TransactionDetail> getTransactionForCancel(String newText) {
		List<TransactionDetail> lst=new ArrayList<TransactionDetail>();
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			// Matches rows whose traid, amount or cardno begins with the text: "12" matches traid
			// 120 and amount 12.50. A % or _ typed by the user acts as a LIKE wildcard. Unlike the
			// no-argument overload, traid is not cast, so the order follows the stored values'
			// type.
			String prefix=newText+"%";
			Cursor c=db.rawQuery("select * from transactionreport where traid like ? or amount like ? or cardno like ? order by traid desc",new String[]{prefix,prefix,prefix});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TransactionDetail td=new TransactionDetail();
				td.TraDate=c.getString(c.getColumnIndex("tradate"));
				td.TraId=c.getString(c.getColumnIndex("traid"));
				td.TraTime=c.getString(c.getColumnIndex("tratime"));
				td.Amount=c.getString(c.getColumnIndex("amount"));
				td.BillNo=c.getString(c.getColumnIndex("billno"));
				td.CardNo=c.getString(c.getColumnIndex("cardno"));
				// CancelledTime is not set here, so it keeps TransactionDetail's default.
				td.Title="";
				td.Total="";
				td.GrandTotal="";
				lst.add(td);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}

	public static void clearTransactions() {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			db.execSQL("delete from transactionreport");	
		}catch(SQLException e){
			e.printStackTrace();
		}

	}

	/**
	 * Replaces all bank transactions. trabillno is stored but getBankTransactions does not read it
	 * back.
	 */
	public static void insertBankTransaction(List<BankStatement> lst) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			db.execSQL("delete from banktransactions");
			for(BankStatement bs:lst){
				ContentValues cv=new ContentValues();
				cv.put("traid", bs.TraId);
				cv.put("cardno", bs.CardNo);
				cv.put("tradate", bs.TraDate);
				cv.put("tratime", bs.TraTime);
				cv.put("traamount", bs.TraAmount);
				cv.put("trabillno", bs.TraBillNo);
				cv.put("trabalance", bs.TraBalance);
				cv.put("tradesc", bs.TraDesc);
				db.insert("banktransactions", null, cv);
			}	
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	public static AccountBalance getAccountBalance() {
		AccountBalance ab=new AccountBalance();
		try{
			Cursor c=GlobalClass.getOpenDatabase().rawQuery("select * from customeraccount",null);
			// These defaults are set before the loop, so an empty table yields "0.0" for both
			// values. Otherwise the last row's values are returned.
			ab.OpBal="0.0";
			ab.CloseBal="0.0";
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ab.OpBal=c.getString(c.getColumnIndex("opbal"));
				ab.CloseBal=c.getString(c.getColumnIndex("closebal"));	
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ab;

	}

	public static void setAccountBalance(AccountBalance ab) {
		try{
			// replace into overwrites a row only when a uniqueness constraint conflicts; otherwise
			// it adds a row, and getAccountBalance then returns the last one. String.valueOf turns
			// a null balance into the text "null".
			GlobalClass.getOpenDatabase().execSQL("replace into customeraccount(opbal,closebal) values(?,?)",new Object[]{String.valueOf(ab.OpBal),String.valueOf(ab.CloseBal)});
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	public static List<BankStatement> getBankTransactions() {
		List<BankStatement> lst=new ArrayList<BankStatement>();
		try{
			Cursor c=GlobalClass.getOpenDatabase().rawQuery("select * from banktransactions",null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				BankStatement bs=new BankStatement();
				bs.TraId=c.getLong(c.getColumnIndex("traid"));
				bs.TraAmount=c.getString(c.getColumnIndex("traamount"));
				bs.TraDesc=c.getString(c.getColumnIndex("tradesc"));
				bs.TraDate=c.getString(c.getColumnIndex("tradate"));
				bs.TraTime=c.getString(c.getColumnIndex("tratime"));
				bs.TraBalance=c.getString(c.getColumnIndex("trabalance"));
				bs.CardNo=c.getString(c.getColumnIndex("cardno"));
				lst.add(bs);	
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}

	/**
	 * There is no try block, so an SQL error propagates. If the first delete fails, the second one
	 * never runs.
	 */
	public static void clearTransferTables() {
		GlobalClass.getOpenDatabase().execSQL("delete from rep");
		GlobalClass.getOpenDatabase().execSQL("delete from bank");
	}

	/**
	 * Appends without deleting, so repeated calls duplicate rows unless clearTransferTables runs
	 * first. This method catches every Exception, including a null list.
	 */
	public static void insertTransferBank(List<TransferBank> lst) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			for(TransferBank tb:lst){
				ContentValues cv=new ContentValues();
				cv.put("accid", tb.AccountId);
				cv.put("bankname", tb.Bank);
				cv.put("accountno", tb.AccountNo);
				// bankid and kyc are stored. getTraBanks reads bankid back but not kyc.
				cv.put("bankid", tb.BankId);
				cv.put("branch", tb.Branch);
				cv.put("kyc", tb.KYCNumber);
				cv.put("holder", tb.AccountHolder);
				System.out.println(cv);
				db.insert("bank",null, cv);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Appends like insertTransferBank, so it relies on clearTransferTables to avoid duplicate
	 * reps.
	 */
	public static void insertTransferRep(List<TransferRep> lst) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			for(TransferRep tr:lst){
				ContentValues cv=new ContentValues();
				cv.put("repid", tr.RepId);
				cv.put("repname", tr.RepName);
				cv.put("repmobile", tr.RepMobile);
				db.insert("rep", null, cv);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void clearAccountTransactions() {
		try{
			GlobalClass.getOpenDatabase().execSQL("delete from banktransactions");
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	public static List<TransferBank> getTraBanks() {
		List<TransferBank> lst=new ArrayList<TransferBank>();
		try{
			Cursor c=GlobalClass.getOpenDatabase().rawQuery("select * from bank",null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TransferBank tb=new TransferBank();
				// The ids are read with getLong, matching the long values insertTransferBank
				// stores.
				tb.AccountId=c.getLong(c.getColumnIndex("accid"));
				tb.Bank=c.getString(c.getColumnIndex("bankname"));
				tb.AccountNo=c.getString(c.getColumnIndex("accountno"));
				tb.Branch=c.getString(c.getColumnIndex("branch"));
				tb.AccountHolder=c.getString(c.getColumnIndex("holder"));
				tb.BankId=c.getLong(c.getColumnIndex("bankid"));
				lst.add(tb);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}

	public static List<TransferRep> getTraReps() {
		List<TransferRep> lst=new ArrayList<TransferRep>();
		try{
			Cursor c=GlobalClass.getOpenDatabase().rawQuery("select * from rep",null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TransferRep tr=new TransferRep();
				tr.RepId=c.getLong(c.getColumnIndex("repid"));
				tr.RepName=c.getString(c.getColumnIndex("repname"));
				tr.RepMobile=c.getString(c.getColumnIndex("repmobile"));
				lst.add(tr);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}

	/**
	 * Replaces the pending list. requestid is read back with getInt, so values beyond int range
	 * would be truncated on reading.
	 */
	public static void insertPendingFundRequest(List<PendingTransaction> lst) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			db.execSQL("delete from pendingtransfer");
			for(PendingTransaction ps:lst){
				ContentValues cv=new ContentValues();
				cv.put("requestid", ps.RequestId);
				cv.put("requesttype", ps.RequestType);
				cv.put("name",ps.Name);
				cv.put("number",ps.Number);
				cv.put("date",ps.RequestDate);
				cv.put("amount",ps.Amount);
				db.insert("pendingtransfer", null, cv);
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * Rows come back in table order, which is normally the insertion order from
	 * insertPendingFundRequest.
	 */
	public static List<PendingTransaction> getPendingTransactions() {
		List<PendingTransaction> lst=new ArrayList<PendingTransaction>();
		try{
			Cursor c=GlobalClass.getOpenDatabase().rawQuery("select * from pendingtransfer",null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				PendingTransaction ps=new PendingTransaction();
				ps.RequestId=c.getInt(c.getColumnIndex("requestid"));
				ps.RequestType=c.getString(c.getColumnIndex("requesttype"));
				ps.Name=c.getString(c.getColumnIndex("name"));
				ps.Number=c.getString(c.getColumnIndex("number"));
				ps.RequestDate=c.getString(c.getColumnIndex("date"));
				ps.Amount=c.getString(c.getColumnIndex("amount"));
				lst.add(ps);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}

	public static void clearFundTransfer() {
		try{
			GlobalClass.getOpenDatabase().execSQL("delete from pendingtransfer");
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the report. Each item is stored as one row, and duplicates in lst stay duplicated.
	 */
	public static void insertFundRequestReport(List<FundTransferItem> lst) {
		try{
			SQLiteDatabase db=GlobalClass.getOpenDatabase();
			db.execSQL("delete from fundtransferreport");
			for(FundTransferItem ft:lst){
				ContentValues cv=new ContentValues();
				cv.put("requestid", ft.RequestId);
				cv.put("requesttype", ft.RequestType);
				cv.put("name", ft.Name);
				cv.put("number", ft.Number);
				cv.put("date", ft.Date);
				cv.put("amount", ft.Amount);
				cv.put("processeddate", ft.ProcessDate);
				cv.put("status", ft.Status);
				cv.put("reason", ft.Reason);
				db.insert("fundtransferreport", null, cv);
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
		
	}

	/**
	 * requestid is read with getLong here, while the pending list reader uses getInt. An empty
	 * table gives an empty list.
	 */
	public static List<FundTransferItem> getFundTransferReport() {
		List<FundTransferItem> lst=new ArrayList<FundTransferItem>();
		try{
			Cursor c=GlobalClass.getOpenDatabase().rawQuery("select * from fundtransferreport",null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				FundTransferItem ft=new FundTransferItem();
				ft.RequestId=c.getLong(c.getColumnIndex("requestid"));
				ft.RequestType=c.getString(c.getColumnIndex("requesttype"));
				ft.Name=c.getString(c.getColumnIndex("name"));
				ft.Number=c.getString(c.getColumnIndex("number"));
				ft.Date=c.getString(c.getColumnIndex("date"));
				ft.Amount=c.getString(c.getColumnIndex("amount"));
				ft.ProcessDate=c.getString(c.getColumnIndex("processeddate"));
				ft.Status=c.getString(c.getColumnIndex("status"));
				ft.Reason=c.getString(c.getColumnIndex("reason"));
				lst.add(ft);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return lst;
	}
}
