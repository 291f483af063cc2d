/*
 * Serializable record of one alarm log entry. Beyond the ids and car number, it carries a
 * description, operator, remark, status, raise and handle times, and coordinates, all held as
 * strings with no parsing or validation. Each field has a plain getter and setter.
 */
package com.nortaza.tjbnew.bean;

import java.io.Serializable;

/**
 * 消息;
 *
 */
public class AlarmLogResponse implements Serializable{
    
	/**
	 * Every field stays null until its setter runs, including the latitude and longitude strings,
	 * which callers must parse themselves.
	 */
	private String alarm_remark;
	private String alarm_id;
	private String dev_id;
	private String dev_car_number;
	private String alarm_introduce;
	private String alarm_operator;
	private String alarm_strdatetime;
	private String alarm_values;
	private String alarm_dealtime;
	private String alarm_status;
	private String alarm_lat;
	private String alarm_lng;
	
	public String getAlarm_remark() {
		return alarm_remark;
	}
	public void setAlarm_remark(String alarm_remark) {
		this.alarm_remark = alarm_remark;
	}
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
	public String getAlarm_introduce() {
		return alarm_introduce;
	}
	public void setAlarm_introduce(String alarm_introduce) {
		this.alarm_introduce = alarm_introduce;
	}
	public String getAlarm_operator() {
		return alarm_operator;
	}
	public void setAlarm_operator(String alarm_operator) {
		this.alarm_operator = alarm_operator;
	}
	public String getAlarm_strdatetime() {
		return alarm_strdatetime;
	}
	public void setAlarm_strdatetime(String alarm_strdatetime) {
		this.alarm_strdatetime = alarm_strdatetime;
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
	public String getAlarm_dealtime() {
		return alarm_dealtime;
	}
	public void setAlarm_dealtime(String alarm_dealtime) {
		this.alarm_dealtime = alarm_dealtime;
	}
	public String getAlarm_status() {
		return alarm_status;
	}
	public void setAlarm_status(String alarm_status) {
		this.alarm_status = alarm_status;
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
	 * Returns the constant text "null" whatever the fields hold, so logging an instance shows none
	 * of its data.
	 */
	public String toString(){
		return "null";
	}
}
