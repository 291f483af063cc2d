/*
 * Serializable record of one alarm: alarm and device ids, car number, coordinates and date-time
 * all kept as strings, plus alarm values.
 */
package com.nortaza.tjbnew.bean;

import java.io.Serializable;

/**
 * 消息;
 *
 */
public class AlarmLastTime implements Serializable{

	private String alarm_id;
	private String dev_id;
	private String dev_car_number;
	private String alarm_lat;
	private String alarm_lng;
	private String alarm_values;
	private String alarm_datetime;
	
	public String getAlarm_id() {
		return alarm_id;
	}
	public void setAlarm_id(String alarm_id) {
		this.alarm_id = alarm_id;
	}
	public String getDev_id() {
		return dev_id;
	}
	public void setDev_id(String dev_id) {
		this.dev_id = dev_id;
	}
	public String getDev_car_number() {
		return dev_car_number;
	}
	public void setDev_car_number(String dev_car_number) {
		this.dev_car_number = dev_car_number;
	}
	public String getAlarm_lat() {
		return alarm_lat;
	}
	public void setAlarm_lat(String alarm_lat) {
		this.alarm_lat = alarm_lat;
	}
	public String getAlarm_lng() {
		return alarm_lng;
	}
	public void setAlarm_lng(String alarm_lng) {
		this.alarm_lng = alarm_lng;
	}
	/**
	 * The accessor pair is spelled Alarms_values while the field is alarm_values, so anything
	 * mapping by property name sees the name Alarms_values.
	 */
	public String getAlarms_values() {
		return alarm_values;
	}
	public void setAlarms_values(String alarm_values) {
		this.alarm_values = alarm_values;
	}
	public String getAlarm_datetime() {
		return alarm_datetime;
	}
	public void setAlarm_datetime(String alarm_datetime) {
		this.alarm_datetime = alarm_datetime;
	}
	/**
	 * Returns the constant text "null" whatever the fields hold, so logging an instance shows none
	 * of its data.
	 */
	public String toString(){
		return "null";
	}
}
