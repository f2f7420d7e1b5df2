/*
 * Holds one product row, with every value kept as a string defaulting to empty.
 */
package model;

//product model class
public class ProductModel {

	public String id="";
	public String title="";
	public String post_date="";
	public String post_date_gmt="";
	public String vouchers_claimed="";
	public String number_of_purchases="";

	public ProductModel(){}

}
