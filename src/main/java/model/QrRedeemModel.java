/*
 * Holds a QR redeem reply: ids plus error fields, each defaulting to empty.
 */
package model;

public class QrRedeemModel {

	public String id="";
	public String deal_id="";
	public String error="";
	public String error_message="";


	public QrRedeemModel(){}

	
}
