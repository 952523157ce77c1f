package com.torrevex.cashewnut;

import java.io.InputStream;
import java.util.Properties;

/**
 * Build variant, folders and every server address. The addresses all come from the setting
 * shipped in cashewnut-server.properties; system properties of the same names override it.
 */
public final class AppConfig {
	public static final int VARIANT_CASHEWNUT = 1;
	public static final int VARIANT_2 = 2;
	public static final int VARIANT_AQUA_LAW = 3;
	public static int variant = VARIANT_CASHEWNUT;
	public static boolean featureEnabled = true;
	public static int primaryColor = 0xFF3F51B5;
	public static String dbFileName = "Cashewnut";
	public static String profilePicsFolder = "ProfilePics";

	public static String baseUrl, apiBaseUrl, authApiBaseUrl, sthithiApiBaseUrl, versionUrl, sthithiVersionUrl,
			amqpManagementUrl, storeUrl, amqpHost, amqpUser, amqpPassword;
	public static int amqpPort;

	static {
		load();
	}

	// Reads the setting again, so a test that set the system properties can re-point the app.
	public static void load() {
		Properties p = new Properties();
		try (InputStream in = AppConfig.class.getResourceAsStream("/cashewnut-server.properties")) {
			if (in != null) p.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		p.putAll(System.getProperties());
		amqpHost = p.getProperty("cashewnut.host", "127.0.0.1");
		amqpPort = Integer.parseInt(p.getProperty("cashewnut.amqpPort", "5672"));
		amqpUser = p.getProperty("cashewnut.amqpUser", "guest");
		amqpPassword = p.getProperty("cashewnut.amqpPassword", "guest");
		baseUrl = "http://" + amqpHost + ":" + p.getProperty("cashewnut.port", "8089");
		apiBaseUrl = baseUrl + "/api";
		sthithiApiBaseUrl = authApiBaseUrl = baseUrl + "/sthithi";
		versionUrl = apiBaseUrl + "/version";
		sthithiVersionUrl = sthithiApiBaseUrl + "/version";
		amqpManagementUrl = baseUrl + "/amqp";
		storeUrl = baseUrl + "/store/apps/details?id=";
	}
}
