/*
 * Holds one filter option: its id, display title and owning deal id.
 */
package model;

public class FilterModel {

	public String id="";
	public String title="";
	public String deal_id="";

	public FilterModel(){}

	
}
