/*
 * Car entry with device id, barcode, car number and serial number; TjbApp.setList reads the id and
 * car number from it to build its selection arrays.
 */
package com.nortaza.tjbnew.bean;

/**
 * 数据模型 车辆信息;
 * 
 */
public class CarItem {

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

	public String getDev_SN() {
		return dev_SN;
	}

	public void setDev_SN(String dev_SN) {
		this.dev_SN = dev_SN;
	}

	private String dev_barcode;

	private String dev_car_number;

	private String dev_id;

	private String dev_SN; // 设备序列号

	@Override
	public String toString() {
		// Prints all four fields in a brace-wrapped key:value form, and a field that was never set
		// prints as null.
		return "{dev_id:" + dev_id + " , dev_barcode:" + dev_barcode
				+ " , dev_car_number:" + dev_car_number + " , dev_SN:" + dev_SN + "}";
	}
}
