/*
 * Parallel arrays pair each service code with its display name by index. Both lookups scan
 * linearly and return "" when nothing matches.
 */
package com.dortalix.deliverycoming.util;

/**
 * 快递公司与快递公司代码的转换
 *
 */
public class ComCode {
	/**
	 * code[i] pairs with name[i], so both arrays must keep the same length and order.
	 */
	static String[] code = { "shunfeng", "shentong", "zhaijisong", "yuantong",
			"tiantian", "suer", "yunda", "zhongtong", "ems", "zhongtiewuliu",
			"debangwuliu","fedex","dhl","ups","huitongkuaidi" };
	static String[] name = { "顺丰速运", "申通快递", "宅急送", "圆通速递", "天天快递", "速尔物流",
			"韵达快运", "中通速递", "EMS特快专递(e邮宝)", "中铁物流", "德邦物流","fedex","DHL","UPS","汇通快递"  };

	/**
	 * Returns the array itself, so a caller changing its elements changes the mapping.
	 */
	public static String[] getCode() {
		return code;
	}

	/**
	 * A null argument throws NullPointerException, because equals is called on it.
	 */
	public static String getCodeByName(String name1) {
		for (int i = 0; i < name.length; i++) {
			if (name1.equals(name[i])) {
				return code[i];
			}
		}
		return "";
	}

	public static String[] getName() {
		return name;
	}

	public static String getNameByCode(String code1) {
		for (int i = 0; i < code.length; i++) {
			if (code1.equals(code[i])) {
				return name[i];
			}
		}
		return "";
	}

}
