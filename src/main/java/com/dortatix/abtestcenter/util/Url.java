package com.dortatix.abtestcenter.util;

public class Url {

	public static String PROTOCOL = "https://abtest.example/cfg";

	/**
	 * Format arguments must follow the placeholder order; sid is %s because it may hold a
	 * comma-separated list.
	 */
	public static String queryString = "?gzip=0&"//
			+ "sid=%s&"// 场景Id
			+ "cid=%d&"// 渠道Id
			+ "cversion=%d&"// 渠道版本
			+ "local=%s&"// 语言国家
			+ "utm_source=%s&"// 来源标识
			+ "entrance=%d&"// 来源入口
			+ "cdays=%d&"// 安装天数
			+ "isupgrade=%d&"// 是否升级
			+ "aid=%s&"// 匿名id
			+ "sdk_stat=%d&"// 留存功能是否开启
			+ "pkgname=%s&"// 包名
			+ "user_from=%s&"// 大区
			+ "sv=4";// 配置协议
}
