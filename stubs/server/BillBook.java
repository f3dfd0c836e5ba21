/*
 * Stand-in for the carriage bill part of the app's back end: the bills written on the phone
 * (AppendCarriageBill.aspx), kept in memory by their order code.
 */
package server;

import java.util.LinkedHashMap;
import java.util.Map;

class BillBook {
	private final Map<String, Map<String, String>> bills = new LinkedHashMap<String, Map<String, String>>();

	/** AppendCarriageBill.aspx */
	String AppendBill(Map<String, String> fields) {
		String order_code = fields.get("order_code");
		if (bills.containsKey(order_code))
			return "Append Repeat!!!";
		bills.put(order_code, fields);
		return "Append OK!!!";
	}
}
