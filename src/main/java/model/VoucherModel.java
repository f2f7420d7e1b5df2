/*
 * Holds one voucher with every value as a string defaulting to empty; DBFunctions and
 * ParsingFunctioin fill it, and neither of them sets position.
 */
package model;

//voucher model class
public class VoucherModel {

	public String id="";
	public String title="";
	public String deal_id="";
	public String post_date="";
	public String claim_url="";
	public String purchaser="";
	public String serial_number="";
	public String voucher_gift_recipient="";
	public String price="";
	public String redemption_date="";
	public String security_code="";
	public String voucher_expiration_date="";
	public String notes="";
	public String synced="";
	public String redeem="";
	public String label="";
	public String position="";

	public VoucherModel(){}
	
}
