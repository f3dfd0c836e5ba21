/*
 * Stand-in for the carriage bill part of the app's back end: the bills written on the phone
 * (AppendCarriageBill.aspx), kept in memory by their order code, and their scans, loading,
 * arrival and payments (CarriageBillQuery.aspx).
 */
package server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BillBook {
	/** Scan modes, indexed as the app's BillScanView modes. */
	private static final List<String> SCAN_MODES = Arrays.asList("up_vehicle", "down_vehicle", "get_goods");
	private static final Pattern PIECE_SUFFIX = Pattern.compile("-A(\\d+)");

	private final Map<String, Bill> bills = new LinkedHashMap<String, Bill>();

	static class Bill {
		Map<String, String> fields;
		/** The piece numbers scanned in each mode, each counted once. */
		List<Set<Integer>> scanned = Arrays.asList(new HashSet<Integer>(), new HashSet<Integer>(), new HashSet<Integer>());
		boolean loaded, arrived, carriage_fee_paid, goods_fee_paid;
	}

	/** AppendCarriageBill.aspx */
	String AppendBill(Map<String, String> fields) {
		String order_code = fields.get("order_code");
		if (bills.containsKey(order_code))
			return "Append Repeat!!!";
		Bill bill = new Bill();
		bill.fields = fields;
		bills.put(order_code, bill);
		return "Append OK!!!";
	}

	/** CarriageBillQuery.aspx */
	String Query(Map<String, String> fields) {
		String request_type = String.valueOf(fields.get("request_type"));
		String[] codes = String.valueOf(fields.get("query_billcode_order")).split(",");
		if (SCAN_MODES.contains(request_type))
			return Scan(SCAN_MODES.indexOf(request_type), codes[0], fields.get("billcode_extend"));
		if (request_type.equals("create_main_code")) {
			for (String code : codes) {
				Bill bill = bills.get(code);
				if (bill == null || bill.scanned.get(0).isEmpty())
					return "MainOrderCode create defeated";
			}
			for (String code : codes)
				bills.get(code).loaded = true;
			return "MainOrderCode create success";
		}
		if (request_type.equals("main_bill_to_destination")) {
			for (String code : codes) {
				if (bills.containsKey(code))
					bills.get(code).arrived = true;
			}
			return "Vehicle To Destination Success";
		}
		if (request_type.equals("bill_payment")) {
			boolean carriage_fee = "2".equals(fields.get("p_type"));
			boolean paid_before = true;
			for (String code : codes) {
				Bill bill = bills.get(code);
				if (bill != null) {
					paid_before &= carriage_fee ? bill.carriage_fee_paid : bill.goods_fee_paid;
					if (carriage_fee)
						bill.carriage_fee_paid = true;
					else
						bill.goods_fee_paid = true;
				}
			}
			return (carriage_fee ? "Carriage Fee Payment " : "Goods Fee Payment ") + (paid_before ? "Finish" : "Success");
		}
		return "unknown request";
	}

	private String Scan(int mode, String code, String billcode_extend) {
		Bill bill = bills.get(code);
		if (bill == null)
			return "no OrderCode";
		if (mode > 0 && bill.scanned.get(0).isEmpty())
			return "OrderCode no up vehicle";
		int goods_count = Integer.parseInt(bill.fields.get("goods_count"));
		Set<Integer> scanned = bill.scanned.get(mode);
		if (scanned.size() >= goods_count)
			return "Vehicle Finish All";
		Matcher suffix = PIECE_SUFFIX.matcher(String.valueOf(billcode_extend));
		if (suffix.matches()) {
			int piece = Integer.parseInt(suffix.group(1));
			if (piece >= goods_count)
				return "Up Vehicle Defeated";
			scanned.add(piece);
		}
		return "<root><CarriageBillItem><OrderCode>" + code + "</OrderCode><Num>" + goods_count + "</Num><FinishNum>"
				+ scanned.size() + "</FinishNum><AgentFee>" + bill.fields.get("goods_outlay") + "</AgentFee><PickPay>"
				+ bill.fields.get("goods_carrage_outlay") + "</PickPay></CarriageBillItem></root>";
	}
}
