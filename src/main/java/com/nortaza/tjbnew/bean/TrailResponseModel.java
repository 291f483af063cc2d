/*
 * One point of a travelled track for a device. It holds the same GPS fields as CarLocationItem,
 * including receive time and effect sign, but has no online or GPS-source logic. Coordinates are
 * doubles and everything else is a String.
 */
package com.nortaza.tjbnew.bean;

public class TrailResponseModel{

	/**
	 * The lowercase accessor name getdev_id matches CarLocationItem's, so code that maps by
	 * property name treats both types alike.
	 */
	public String getdev_id() {
		return dev_id;
	}

	public void setdev_id(String dev_id) {
		this.dev_id = dev_id;
	}

	public String getGps_datetime() {
		return gps_datetime;
	}

	public void setGps_datetime(String gps_datetime) {
		this.gps_datetime = gps_datetime;
	}
	
	public String getGps_recvdatetime() {
		return gps_recvdatetime;
	}

	public void setGps_recvdatetime(String gps_recvdatetime) {
		this.gps_recvdatetime = gps_recvdatetime;
	}

	public double getGps_lat() {
		return gps_lat;
	}

	public void setGps_lat(double gps_lat) {
		this.gps_lat = gps_lat;
	}

	public double getGps_lng() {
		return gps_lng;
	}

	public void setGps_lng(double gps_lng) {
		this.gps_lng = gps_lng;
	}

	public String getGps_course() {
		return gps_course;
	}

	public void setGps_course(String gps_course) {
		this.gps_course = gps_course;
	}

	public String getGps_speed() {
		return gps_speed;
	}

	public void setGps_speed(String gps_speed) {
		this.gps_speed = gps_speed;
	}

	public String getGps_power() {
		return gps_power;
	}

	public void setGps_power(String gps_power) {
		this.gps_power = gps_power;
	}

	public String getGps_status() {
		return gps_status;
	}

	public void setGps_status(String gps_status) {
		this.gps_status = gps_status;
	}

	public String getGps_oil() {
		return gps_oil;
	}

	public void setGps_oil(String gps_oil) {
		this.gps_oil = gps_oil;
	}

	public String getGps_mileage() {
		return gps_mileage;
	}

	public void setGps_mileage(String gps_mileage) {
		this.gps_mileage = gps_mileage;
	}

	/**
	 * Only gps_lat and gps_lng are primitives; they read 0.0 when unset, while every other field
	 * reads null.
	 */
	private String dev_id;
	private double gps_lat;
	private double gps_lng;
	private String gps_speed;
	private String gps_power;
	private String gps_datetime;
	private String gps_recvdatetime;
	private String gps_course;
	private String gps_oil ;
	private String gps_mileage;
	private String gps_status;

	public String getGps_effcetSign() {
		return gps_effcetSign;
	}

	public void setGps_effcetSign(String gps_effcetSign) {
		this.gps_effcetSign = gps_effcetSign;
	}

	private String gps_effcetSign;
	/**
	 * Writes all twelve fields in a brace-wrapped key:value form with no quoting, so string values
	 * containing commas or colons are not escaped.
	 */
	public String toString(){
     return "{dev_id:"+dev_id+",gps_datetime:"+gps_datetime+",gps_recvdatetime:"+gps_recvdatetime+",gps_lat:"+gps_lat+",gps_lng:"+gps_lng+",gps_course:"+gps_course+",gps_speed:"+gps_speed+",gps_power:"+gps_power+",gps_status:"+gps_status+",gps_oil:"+gps_oil+",gps_mileage:"+gps_mileage+",gps_effcetSign:"+gps_effcetSign+"}";
	}
}
