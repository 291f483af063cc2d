/*
 * Serializable description of a device, holding its id, barcode, car number, SIM, serial number,
 * type code and type name, free-text introduction, and the produce, start-of-use and expiry
 * date-times. Every value is a String with a plain getter and setter, and no field is checked,
 * parsed or given a default. Any field whose setter never runs stays null.
 */
package com.nortaza.tjbnew.bean;

import java.io.Serializable;

public class DevDetail implements Serializable{

	private String dev_id;

	public String getDev_id() {
		return dev_id;
	}

	public void setDev_id(String dev_id) {
		this.dev_id = dev_id;
	}

	public String getDev_barcode() {
		return dev_barcode;
	}

	public void setDev_barcode(String dev_barcode) {
		this.dev_barcode = dev_barcode;
	}

	public String getDev_car_number() {
		return dev_car_number;
	}

	public void setDev_car_number(String dev_car_number) {
		this.dev_car_number = dev_car_number;
	}

	public String getDev_sim() {
		return dev_sim;
	}

	public void setDev_sim(String dev_sim) {
		this.dev_sim = dev_sim;
	}

	public String getDev_SN() {
		return dev_SN;
	}

	public void setDev_SN(String dev_SN) {
		this.dev_SN = dev_SN;
	}

	public String getDev_type() {
		return dev_type;
	}

	public void setDev_type(String dev_type) {
		this.dev_type = dev_type;
	}

	public String getDev_produce_datetime() {
		return dev_produce_datetime;
	}

	public void setDev_produce_datetime(String dev_produce_datetime) {
		this.dev_produce_datetime = dev_produce_datetime;
	}

	public String getDev_start_using_datetime() {
		return dev_start_using_datetime;
	}

	public void setDev_start_using_datetime(String dev_start_using_datetime) {
		this.dev_start_using_datetime = dev_start_using_datetime;
	}

	public String getDev_expire_datetime() {
		return dev_expire_datetime;
	}

	public void setDev_expire_datetime(String dev_expire_datetime) {
		this.dev_expire_datetime = dev_expire_datetime;
	}

	public String getDev_introduce() {
		return dev_introduce;
	}

	public void setDev_introduce(String dev_introduce) {
		this.dev_introduce = dev_introduce;
	}

	public String getDev_typename() {
		return dev_typename;
	}

	public void setDev_typename(String dev_typename) {
		this.dev_typename = dev_typename;
	}
	/**
	 * The date-time fields below are stored as strings exactly as received, so comparing them or
	 * working out expiry is left to the caller.
	 */
	private String dev_typename;

	private String dev_barcode;

	private String dev_car_number;

	private String dev_sim;

	private String dev_SN;

	private String dev_type;

	private String dev_produce_datetime;

	private String dev_start_using_datetime;

	private String dev_expire_datetime;

	private String dev_introduce;
	
		

}
