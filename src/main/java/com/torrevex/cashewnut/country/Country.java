package com.torrevex.cashewnut.country;

/**
 * One row of assets/countries.csv: code is the dialling code without "+" ("91"), abbreviation the
 * ISO letters ("IN").
 */
public final class Country {
	public String code;
	public String name;
	public String abbreviation;

	public Country(String code, String name, String abbreviation) {
		this.code = code;
		this.name = name;
		this.abbreviation = abbreviation;
	}
}
