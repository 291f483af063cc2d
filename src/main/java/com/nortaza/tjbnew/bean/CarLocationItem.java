/*
 * Position report for one device: coordinates as doubles, and speed, power, heading, signal,
 * status, fuel, mileage and timestamps as strings. Beyond plain accessors, isGps reads the
 * comma-separated status codes, and the two getGps_online methods compare a receive time with the
 * current time in GMT+08:00 to report "0" for online or "2" for offline.
 */
package com.nortaza.tjbnew.bean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

//时间 经纬度 方向 速度 信号 电量 开关锁 

public class CarLocationItem  {

	private String dev_id;  //设备id; 

	/**
	 * Latitude and longitude are primitives, so an unset value reads as 0.0 rather than null.
	 */
	private double gps_lat; //纬度
	
	private double gps_lng;  //经度

	private String gps_speed; // 速度

	private String gps_power; // 电量电压

	private String gps_datetime;
	
	private String gps_course;//方向
	
	/**
	 * Despite its name, this field is printed as the address in toString.
	 */
	private String Produce_deadline_time;//  地址  字段
	private String gps_oil ;
	private String gps_mileage;//    行驶总里程
	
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


	public String getGps_signal() {
		return gps_signal;
	}

	public void setGps_signal(String gps_signal) {
		this.gps_signal = gps_signal;
	}

	private String gps_signal; // 信号等级

	
	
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

	private String gps_status;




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

	public String getGps_effcetSign() {
		return gps_effcetSign;
	}

	public void setGps_effcetSign(String gps_effcetSign) {
		this.gps_effcetSign = gps_effcetSign;
	}

	private String gps_effcetSign;



	@Override
	public String toString() {
		return "CarLocationItem [dev_id=" + dev_id + ", gps_datetime=" + gps_datetime + ", gps_recvdatetime="+ gps_recvdatetime + ", gps_lat=" + gps_lat + ", gps_lng=" + gps_lng + ", gps_course="
				+ gps_course + ", gps_speed=" + gps_speed + ", gps_signal="
				+ gps_signal + ", gps_power=" + gps_power + ", gps_status="+ gps_status+ ", gps_oil=" + gps_oil + ", gps_mileage=" + gps_mileage 
				+ ", address=" + Produce_deadline_time + "]";
	}

	public CarLocationItem() {
	}
	
	// 状态中含 8 或 19 时不是GPS定位
	public boolean isGps() {
		boolean flag = true;
		try {
			String[] title_info = gps_status.split(",");
			for (int i=0;i<title_info.length;i++) {
				if (title_info[i].equals("8")) {
					return false;
				}
				if (title_info[i].equals("19")) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * This receive time is the value the no-argument getGps_online measures against.
	 */
	private String gps_recvdatetime;     //设备接收时间;
	public String getGps_recvdatetime() {
		return gps_recvdatetime;
	}

	public void setGps_recvdatetime(String gps_recvdatetime) {
		this.gps_recvdatetime = gps_recvdatetime;
	}

	//车辆在线状态  0：在线 2：离线
	public String getGps_online(){
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			df.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			Date d1 = df.parse(gps_recvdatetime);
			Date d2 = df.parse(df.format(new Date()));
			long diff = d2.getTime() - d1.getTime();
			long minutes = Math.abs(diff / (1000 * 60));
			if(minutes < 20){
				return "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "2";
	}
	
	//车辆在线状态  0：在线 2：离线
		public String getGps_online(String dev_id,String gps_datetime,String gps_recvdatetime,String gps_effcetSign){
			 String result = "2";
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				    sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
					Date d1 = sdf.parse(gps_recvdatetime);
					Date d2 = sdf.parse(sdf.format(new Date()));
					long diff = d2.getTime() - d1.getTime();
					long minutes = Math.abs(diff / (1000 * 60));
					if(minutes < 20){
						sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
						Date d3 = sdf.parse(gps_datetime);
						long diff1 = d2.getTime() - d3.getTime();
						long minutes1 = Math.abs(diff1 / (1000 * 60));
					            if (minutes1 < 5) {
									result = "0";
								}else{
									result = "0";
								}
						}
			} catch (Exception e) {}
			
			return  result;
		}

	
	
}
