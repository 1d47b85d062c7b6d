package cn.branefen.unity3d;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The maps are static and shared by the whole process, so InAppSdkTest replaces STORE_PRICE_MAP
 * before each test.
 */
public class InAppConfig {
	// store name -> the store's public key
	public static Map<String, String> STORE_KEYS_MAP = new HashMap<String, String>();
	// the game's product ids
	public static List<String> ProductList = Arrays.asList("coins_100", "coins_500");
	// product id -> price, as the store gives it
	public static Map<String, String> STORE_PRICE_MAP = new HashMap<String, String>();
}
