/*
 * Holds one row of the APN table as a plain bean: the country in two forms, the carrier name, and
 * the APN with its user name and password, each stored and read back unchanged.
 */
package com.nortaza.tjbnew.db;

/**
 * A row of the APN table: carrier (brand) of a country with its APN settings.
 */
public class Brand {

	/**
	 * Has a setter but no getter, so the row id can be stored here but is never read back through
	 * this class.
	 */
	private int id;
	private String country;
	private String countryen;
	private String brand;
	private String apn;
	private String username;
	private String userpassword;

	public void setId(int id) {
		this.id = id;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountryen() {
		return countryen;
	}

	public void setCountryen(String countryen) {
		this.countryen = countryen;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserpassword() {
		return userpassword;
	}

	public void setUserpassword(String userpassword) {
		this.userpassword = userpassword;
	}
}
